/*
 * Derives the list, batch and prefix operations of IStore from the single-key get, put and remove
 * and the range scans that a subclass supplies. Each batch call loops in list order and calls the
 * single-key method once per element, so it is not atomic: if one call throws, the earlier calls
 * are not undone. Prefix scans become range scans that end at StorageUtils.getPrefixEnd of the
 * prefix.
 */
package org.solmerio.engine.persistence.store.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for stores. Batch operations, prefix scans and prefix removal are built on the single-key operations and
 * range scans of the subclass.
 */
public abstract class StoreBase implements IStore {

	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		// The result keeps the order and length of keys; a missing key adds null at its index, and
		// an empty list gives an empty result.
		List<byte[]> values = new ArrayList<>(keys.size());
		for (byte[] key : keys) {
			values.add(get(key));
		}
		return values;
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		for (int i = 0; i < keysValues.size(); i++) {
			put(keysValues.getFirst(i), keysValues.getSecond(i));
		}
	}

	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		for (byte[] key : keys) {
			remove(key);
		}
	}

	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		// Keys are collected first, as removing while scanning is not supported by all stores.
		remove(StorageUtils.listKeysStartingWith(prefix, this));
	}

	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		scan(prefix, StorageUtils.getPrefixEnd(prefix), callback);
	}

	@Override
	public void scan(List<byte[]> prefixes, List<? extends IKeyValueCallback> callbacks) throws StorageException {
		// Callbacks are matched by index; if callbacks is shorter than prefixes, get throws
		// IndexOutOfBoundsException once its end is reached, after the earlier prefixes were
		// already scanned.
		for (int i = 0; i < prefixes.size(); i++) {
			scan(prefixes.get(i), callbacks.get(i));
		}
	}

	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		scanKeys(prefix, StorageUtils.getPrefixEnd(prefix), callback);
	}

	@Override
	public void scanKeys(List<byte[]> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		for (int i = 0; i < prefixes.size(); i++) {
			scanKeys(prefixes.get(i), callbacks.get(i));
		}
	}

	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		return Optional.empty();
	}
}
