package org.solmerio.engine.persistence.store.xodus;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.persistence.store.base.StoreBase;
import org.solmerio.lib.commons.collections.PairList;

import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.ByteIterable;
import jetbrains.exodus.env.Cursor;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.Store;
import jetbrains.exodus.env.Transaction;

/** {@link org.solmerio.engine.persistence.store.IStore} implementation based on a Xodus store. */
public class XodusStore extends StoreBase {

	/** The environment that holds the store. */
	private final Environment environment;

	/** The underlying Xodus store. */
	private final Store store;

	/** Shared with the other stores of the provider, which is why lock names start with the store's name. */
	private final ILockProvider lockProvider;

	/** The name of the store in the environment, "system/store". */
	private final String storeName;

	/** Constructor. */
	public XodusStore(Environment environment, Store store, ILockProvider lockProvider, String storeName) {
		this.environment = environment;
		this.store = store;
		this.lockProvider = lockProvider;
		this.storeName = storeName;
	}

	@Override
	public byte[] get(byte[] key) throws StorageException {
		try {
			return toBytes(environment.computeInReadonlyTransaction(txn -> store.get(txn, new ArrayByteIterable(key))));
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		try {
			environment.executeInTransaction(
					txn -> store.put(txn, new ArrayByteIterable(key), new ArrayByteIterable(value)));
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		// One transaction for all pairs.
		try {
			environment.executeInTransaction(txn -> {
				for (int i = 0; i < keysValues.size(); i++) {
					store.put(txn, new ArrayByteIterable(keysValues.getFirst(i)),
							new ArrayByteIterable(keysValues.getSecond(i)));
				}
			});
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		try {
			environment.executeInTransaction(txn -> store.delete(txn, new ArrayByteIterable(key)));
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		// One transaction for all keys.
		try {
			environment.executeInTransaction(txn -> {
				for (byte[] key : keys) {
					store.delete(txn, new ArrayByteIterable(key));
				}
			});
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
	 * Reports the entries from the begin key (inclusive) to the end key (exclusive) in a read-only transaction, so
	 * writes made during the scan are not seen.
	 */
	private void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean withValues)
			throws StorageException {
		try {
			environment.executeInReadonlyTransaction(txn -> scan(txn, beginKey, endKey, callback, withValues));
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	/** Reports the entries of the range within the transaction. */
	private void scan(Transaction txn, byte[] beginKey, byte[] endKey, IKeyValueCallback callback,
			boolean withValues) {
		try (Cursor cursor = store.openCursor(txn)) {
			boolean found;
			if (beginKey == null) {
				found = cursor.getNext();
			} else {
				found = cursor.getSearchKeyRange(new ArrayByteIterable(beginKey)) != null;
			}
			for (; found; found = cursor.getNext()) {
				byte[] key = toBytes(cursor.getKey());
				if (endKey != null && ByteArrayComparator.INSTANCE.compare(key, endKey) >= 0) {
					return;
				}
				byte[] value = null;
				if (withValues) {
					value = toBytes(cursor.getValue());
				}
				callback.callback(key, value);
			}
		}
	}

	/** Returns a copy of the bytes, or <code>null</code> for <code>null</code>. */
	private static byte[] toBytes(ByteIterable iterable) {
		if (iterable == null) {
			return null;
		}
		return Arrays.copyOf(iterable.getBytesUnsafe(), iterable.getLength());
	}

	@Override
	public Lock obtainLock(String suffix) {
		return lockProvider.obtainLock(storeName + "/" + suffix);
	}
}
