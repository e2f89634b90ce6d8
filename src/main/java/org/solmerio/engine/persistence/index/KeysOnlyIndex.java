package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Index that only stores keys (with empty values), i.e. a persistent set. */
public class KeysOnlyIndex<T> extends IndexBase {

	/** The value stored for each key. */
	private static final byte[] EMPTY_VALUE = new byte[0];

	/** Converts keys to bytes. */
	private final Function<T, byte[]> keyToBytes;

	/** Converts bytes to keys. */
	private final Function<byte[], T> bytesToKey;

	/** Constructor for string keys (used by subclasses). */
	@SuppressWarnings("unchecked")
	protected KeysOnlyIndex(IStore store) {
		this(store, key -> StringUtils.stringToBytes((String) key), bytes -> (T) StringUtils.bytesToString(bytes));
	}

	/** Constructor. */
	private KeysOnlyIndex(IStore store, Function<T, byte[]> keyToBytes, Function<byte[], T> bytesToKey) {
		super(store);
		this.keyToBytes = keyToBytes;
		this.bytesToKey = bytesToKey;
	}

	/** Creates an index with string keys. */
	public static KeysOnlyIndex<String> forString(IStore store) {
		return new KeysOnlyIndex<>(store, StringUtils::stringToBytes, StringUtils::bytesToString);
	}

	/** Stores the key. */
	public void storeKey(T key) throws StorageException {
		store.put(keyToBytes.apply(key), EMPTY_VALUE);
	}

	/** Stores all keys. */
	public void storeKeys(Collection<T> keys) throws StorageException {
		PairList<byte[], byte[]> entries = new PairList<>(keys.size());
		for (T key : keys) {
			entries.add(keyToBytes.apply(key), EMPTY_VALUE);
		}
		store.put(entries);
	}

	/** Returns whether the key is stored. */
	public boolean containsKey(T key) throws StorageException {
		return store.get(keyToBytes.apply(key)) != null;
	}

	/** Removes the key. */
	public void removeKey(T key) throws StorageException {
		store.remove(keyToBytes.apply(key));
	}

	/** Removes all keys. */
	public void removeKeys(Collection<T> keys) throws StorageException {
		List<byte[]> rawKeys = new ArrayList<>(keys.size());
		for (T key : keys) {
			rawKeys.add(keyToBytes.apply(key));
		}
		store.remove(rawKeys);
	}

	/** Returns all stored keys whose bytes start with those of the prefix, ordered. */
	public Stream<T> streamKeysStartingWith(T prefix) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(keyToBytes.apply(prefix), (key, value) -> {
			synchronized (keys) {
				keys.add(key);
			}
		});
		return keys.stream().map(bytesToKey);
	}
}
