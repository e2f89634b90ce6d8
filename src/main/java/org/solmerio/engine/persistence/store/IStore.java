package org.solmerio.engine.persistence.store;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;

/**
 * A key-value store with byte array keys and values. Keys are ordered lexicographically as unsigned bytes. A
 * <code>null</code> value is never stored: {@link #get(byte[])} returns <code>null</code> for a missing key.
 */
public interface IStore {

	/** Returns the value stored for the key or <code>null</code> if there is none. */
	byte[] get(byte[] key) throws StorageException;

	/** Returns the values for the given keys, index for index (<code>null</code> for missing keys). */
	List<byte[]> get(List<byte[]> keys) throws StorageException;

	/** Stores the value under the key. */
	void put(byte[] key, byte[] value) throws StorageException;

	/** Stores all given key-value pairs. */
	void put(PairList<byte[], byte[]> keysValues) throws StorageException;

	/** Removes the key. Removing a missing key does nothing. */
	void remove(byte[] key) throws StorageException;

	/** Removes all given keys. */
	void remove(List<byte[]> keys) throws StorageException;

	/** Removes all keys that start with the prefix. */
	void removeByPrefix(byte[] prefix) throws StorageException;

	/**
	 * Calls the callback for all key-value pairs with a key at or after the begin key and before the (exclusive) end
	 * key, in ascending order. A <code>null</code> begin or end key leaves that end open.
	 */
	void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException;

	/** Calls the callback for all key-value pairs whose key starts with the prefix. */
	void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException;

	/** Scans each prefix and reports its entries to the callback at the same index. */
	void scan(List<byte[]> prefixes, List<? extends IKeyValueCallback> callbacks) throws StorageException;

	/** Like {@link #scan(byte[], byte[], IKeyValueCallback)}, but reports only keys (values are <code>null</code>). */
	void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException;

	/** Reports all keys that start with the prefix (values are <code>null</code>). */
	void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException;

	/** Scans the keys of each prefix and reports them to the callback at the same index. */
	void scanKeys(List<byte[]> prefixes, List<? extends IKeyValueCallback> callbacks) throws StorageException;

	/** Returns a lock for the given name, shared by all users of this store. */
	Lock obtainLock(String suffix);

	/** Runs the action while holding the lock of this store. */
	default void performWithLock(RunnableWithException<StorageException> action) throws StorageException {
		Lock lock = obtainLock("store-lock");
		lock.lock();
		try {
			action.run();
		} finally {
			lock.unlock();
		}
	}

	/** Returns the capability of the given type if this store supports it. */
	<T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability);
}
