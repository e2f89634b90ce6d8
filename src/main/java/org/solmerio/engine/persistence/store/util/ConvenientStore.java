package org.solmerio.engine.persistence.store.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.base.StoreWithAbbreviationSupport;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Store wrapper with convenience methods: keys given as strings (stored as UTF-8) and prefix scans.
 */
public class ConvenientStore extends DelegatingStore {

	/** Name of the lock used by {@link #performWithLock(RunnableWithException)}. */
	private static final String STORE_LOCK_NAME = "convenient-store-lock";

	/** Whether scans over key ranges were allowed (see {@link #setAllowRangeQueries(boolean)}). */
	private boolean allowRangeQueries = false;

	/** Constructor. */
	public ConvenientStore(IStore store) {
		super(store);
	}

	/** Converts a string key to bytes. */
	private static byte[] toBytes(String key) {
		return key.getBytes(StandardCharsets.UTF_8);
	}

	/** Converts string keys to bytes. */
	private static List<byte[]> toBytes(List<String> keys) {
		List<byte[]> result = new ArrayList<>(keys.size());
		for (String key : keys) {
			result.add(toBytes(key));
		}
		return result;
	}

	/** Returns the value for the string key. */
	public byte[] getWithString(String key) throws StorageException {
		return get(toBytes(key));
	}

	/** Returns the values for the string keys, index for index. */
	public List<byte[]> getWithStrings(List<String> keys) throws StorageException {
		return get(toBytes(keys));
	}

	/** Stores the value under the string key. */
	public void putWithString(String key, byte[] value) throws StorageException {
		put(toBytes(key), value);
	}

	/** Stores the values under the string keys. */
	public void putWithStrings(PairList<String, byte[]> keysValues) throws StorageException {
		put(keysValues.mapFirst(ConvenientStore::toBytes));
	}

	/** Removes the string key. */
	public void removeWithString(String key) throws StorageException {
		remove(toBytes(key));
	}

	/** Removes the string keys. */
	public void removeWithStrings(List<String> keys) throws StorageException {
		remove(toBytes(keys));
	}

	/** Calls the callback for all entries whose key starts with the string prefix. */
	public void scan(String prefix, IKeyValueCallback callback) throws StorageException {
		scan(toBytes(prefix), callback);
	}

	/** Calls the callback for all keys that start with the string prefix. */
	public void scanKeys(String prefix, IKeyValueCallback callback) throws StorageException {
		scanKeys(toBytes(prefix), callback);
	}

	/** Calls the one callback for the entries of all prefixes. */
	public void scan(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		scan(prefixes, Collections.nCopies(prefixes.size(), callback));
	}

	/** Calls the one callback for the keys of all prefixes. */
	public void scanKeys(List<byte[]> prefixes, IKeyValueCallback callback) throws StorageException {
		scanKeys(prefixes, Collections.nCopies(prefixes.size(), callback));
	}

	/** Returns all entries whose key starts with the prefix. */
	public PairList<byte[], byte[]> getEntriesStartingWith(byte[] prefix) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>();
		scan(prefix, (key, value) -> entries.add(key, value));
		return entries;
	}

	/** Returns all entries whose key starts with the string prefix. */
	public PairList<byte[], byte[]> getEntriesStartingWith(String prefix) throws StorageException {
		return getEntriesStartingWith(toBytes(prefix));
	}

	/**
	 * Sets whether the index may run scans over key ranges on this store. The engines here answer range scans
	 * directly, so the setting is only recorded.
	 */
	public void setAllowRangeQueries(boolean allowRangeQueries) {
		this.allowRangeQueries = allowRangeQueries;
	}

	/**
	 * Returns the abbreviator of the wrapped store. Fails if the store was not opened with string abbreviation (see
	 * {@link StoreWithAbbreviationSupport}).
	 */
	public StorageStringAbbreviator getAbbreviator() throws StorageException {
		IStore store = delegate;
		while (store instanceof DelegatingStore delegatingStore) {
			if (store instanceof StoreWithAbbreviationSupport abbreviationStore) {
				return abbreviationStore.getAbbreviator();
			}
			store = delegatingStore.getDelegate();
		}
		throw new StorageException("Store does not support string abbreviation!");
	}
}
