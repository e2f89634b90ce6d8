package org.solmerio.engine.persistence.store.rocksdb;

import java.util.Arrays;
import java.util.concurrent.locks.Lock;

import org.rocksdb.RocksDB;
import org.rocksdb.RocksIterator;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.persistence.store.base.StoreBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * {@link org.solmerio.engine.persistence.store.IStore} in a RocksDB database that is shared by all stores. The keys
 * of this store are written behind the prefix of the store.
 */
public class RocksDBStore extends StoreBase {

	/** The shared database. */
	private final RocksDB db;

	/** The prefix of all keys of this store. */
	private final byte[] prefix;

	/** Shared with the other stores of the provider, which is why lock names start with the store's name. */
	private final ILockProvider lockProvider;

	/** The name used for locks, "system/store". */
	private final String lockName;

	/** Constructor. */
	public RocksDBStore(RocksDB db, byte[] prefix, ILockProvider lockProvider, String lockName) {
		this.db = db;
		this.prefix = prefix;
		this.lockProvider = lockProvider;
		this.lockName = lockName;
	}

	@Override
	public byte[] get(byte[] key) throws StorageException {
		try {
			return db.get(prefixed(key));
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		try {
			db.put(prefixed(key), value);
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		try {
			db.delete(prefixed(key));
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void removeByPrefix(byte[] keyPrefix) throws StorageException {
		byte[] begin = prefixed(keyPrefix);
		try {
			// The store prefix ends with a 0 byte, so the end is never null.
			db.deleteRange(begin, StorageUtils.getPrefixEnd(begin));
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		scan(beginKey, endKey, callback, true);
	}

	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		scan(beginKey, endKey, callback, false);
	}

	/**
	 * Reports the entries from the begin key (inclusive) to the end key (exclusive) without the store prefix. The
	 * iterator reads a snapshot taken at its start, so writes made during the scan are not seen.
	 */
	private void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean withValues)
			throws StorageException {
		byte[] begin = prefix;
		if (beginKey != null) {
			begin = prefixed(beginKey);
		}
		byte[] end = StorageUtils.getPrefixEnd(prefix);
		if (endKey != null) {
			end = prefixed(endKey);
		}
		try (RocksIterator iterator = db.newIterator()) {
			for (iterator.seek(begin); iterator.isValid(); iterator.next()) {
				byte[] key = iterator.key();
				if (ByteArrayComparator.INSTANCE.compare(key, end) >= 0) {
					return;
				}
				byte[] value = null;
				if (withValues) {
					value = iterator.value();
				}
				callback.callback(Arrays.copyOfRange(key, prefix.length, key.length), value);
			}
			// An invalid iterator may stand for an error rather than the end of the data.
			iterator.status();
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	/** Returns the key with the store prefix in front. */
	private byte[] prefixed(byte[] key) {
		byte[] result = Arrays.copyOf(prefix, prefix.length + key.length);
		System.arraycopy(key, 0, result, prefix.length, key.length);
		return result;
	}

	@Override
	public Lock obtainLock(String suffix) {
		return lockProvider.obtainLock(lockName + "/" + suffix);
	}
}
