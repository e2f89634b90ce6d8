/*
 * Exposes one H2 MVMap with byte array keys and values as a store. Reads, writes and removals go
 * straight to the map, scans walk it in key order with a cursor, and every H2 error is rethrown as
 * a StorageException. Locks are named after the map's table name and come from a lock provider
 * passed in by the creator.
 */
package org.solmerio.engine.persistence.store.h2mv;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreBase;
import org.h2.mvstore.Cursor;
import org.h2.mvstore.MVMap;

/** {@link IStore} implementation based on H2 MVMap. */
public class H2MVStore extends StoreBase {

	/** The underlying MVMap instance. */
	private final MVMap<byte[], byte[]> mvMap;

	/**
	 * The lock provider is shared with other stores from the same provider, so lock names must
	 * stay unique per table.
	 */
	private final ILockProvider lockProvider;

	private final String tableName;
	
	/** Constructor. */
	public H2MVStore(MVMap<byte[], byte[]> mvMap, ILockProvider lockProvider, String tableName) {
		this.mvMap = mvMap;
		this.lockProvider = lockProvider;
		this.tableName = tableName;
	}

	@Override
	public byte[] get(byte[] key) throws StorageException {
		try {
			// MVMap.get returns null for an absent key, and that null is passed back to the
			// caller.
			return mvMap.get(key);
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		try {
			mvMap.put(key, value);
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		try {
			mvMap.remove(key);
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback)
			throws StorageException {
		try {
			// The cursor walks the map root taken at call time, starting at beginKey.
			Cursor<byte[], byte[]> cursor = new Cursor<>(mvMap.getRoot(),
					beginKey, null);
			while (cursor.hasNext()) {
				byte[] key = cursor.next();
				// The end key is exclusive: with begin "a" and end "c", keys "a" and "b" are
				// reported and "c" stops the scan. A null end key means the scan runs to the end
				// of the map.
				if (endKey != null && ByteArrayDataType.COMPARATOR
						.compare(key, endKey) >= 0) {
					return;
				}

				callback.callback(key, cursor.getValue());
			}
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey,
			IKeyValueCallback callback) throws StorageException {
		try {
			Cursor<byte[], byte[]> cursor = new Cursor<>(mvMap.getRoot(),
					beginKey, null);
			while (cursor.hasNext()) {
				byte[] key = cursor.next();
				if (endKey != null && ByteArrayDataType.COMPARATOR
						.compare(key, endKey) >= 0) {
					return;
				}

				// Only keys are reported, so the callback always receives null as the value.
				callback.callback(key, null);
			}
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public Lock obtainLock(String suffix) {
		// For table "proj/idx" and suffix "w", the lock name is "proj/idx/w", so equal suffixes in
		// different stores name different locks.
		return lockProvider.obtainLock(tableName + "/" + suffix);
	}
}
