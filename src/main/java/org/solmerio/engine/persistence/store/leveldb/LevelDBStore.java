package org.solmerio.engine.persistence.store.leveldb;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.WriteBatch;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.persistence.store.base.StoreBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * {@link org.solmerio.engine.persistence.store.IStore} in a LevelDB database that is shared by all stores. The keys
 * of this store are written behind the prefix of the store.
 */
public class LevelDBStore extends StoreBase {

	/** Number of deletions written in one batch when ranges are removed. */
	private static final int DELETE_BATCH_SIZE = 1000;

	/** The shared database. */
	private final DB db;

	/** The prefix of all keys of this store. */
	private final byte[] prefix;

	/** Shared with the other stores of the provider, which is why lock names start with the store's name. */
	private final ILockProvider lockProvider;

	/** The name used for locks, "system/store". */
	private final String lockName;

	/** Constructor. */
	public LevelDBStore(DB db, byte[] prefix, ILockProvider lockProvider, String lockName) {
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
		removeRange(db, begin, StorageUtils.getPrefixEnd(begin));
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
		// The prefix ends with a 0 byte, so its end is never null.
		byte[] end = StorageUtils.getPrefixEnd(prefix);
		if (endKey != null) {
			end = prefixed(endKey);
		}
		try (DBIterator iterator = db.iterator()) {
			for (iterator.seek(begin); iterator.hasNext();) {
				Map.Entry<byte[], byte[]> entry = iterator.next();
				byte[] key = entry.getKey();
				if (ByteArrayComparator.INSTANCE.compare(key, end) >= 0) {
					return;
				}
				byte[] value = null;
				if (withValues) {
					value = entry.getValue();
				}
				callback.callback(Arrays.copyOfRange(key, prefix.length, key.length), value);
			}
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

	/**
	 * Removes all keys of the database from the begin key (inclusive) to the end key (exclusive, <code>null</code>
	 * for no end), in batches.
	 */
	/* package */ static void removeRange(DB db, byte[] begin, byte[] end) throws StorageException {
		try (DBIterator iterator = db.iterator()) {
			iterator.seek(begin);
			boolean more = true;
			while (more) {
				try (WriteBatch batch = db.createWriteBatch()) {
					int count = 0;
					while (count < DELETE_BATCH_SIZE && (more = iterator.hasNext())) {
						byte[] key = iterator.next().getKey();
						if (end != null && ByteArrayComparator.INSTANCE.compare(key, end) >= 0) {
							more = false;
							break;
						}
						batch.delete(key);
						count++;
					}
					db.write(batch);
				}
			}
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public Lock obtainLock(String suffix) {
		return lockProvider.obtainLock(lockName + "/" + suffix);
	}
}
