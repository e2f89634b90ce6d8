package org.solmerio.engine.persistence.index.collections;

import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Generates increasing IDs from a counter kept in a store. The counter is updated under the store's lock for the
 * generator's name, so generators with the same name on several workers never hand out the same ID.
 */
public class DurableIdGenerator {

	/** The store. */
	private final IStore store;

	/** The key of the counter. */
	private final byte[] key;

	/** The lock guarding the counter. */
	private final Lock lock;

	/** Constructor. */
	DurableIdGenerator(IStore store, String name) {
		this.store = store;
		this.key = StringUtils.stringToBytes(name);
		this.lock = store.obtainLock(name);
	}

	/** Returns the next ID (the first one is 1). */
	public long getNextId() throws StorageException {
		lock.lock();
		try {
			byte[] value = store.get(key);
			long id = 1;
			if (value != null) {
				id = ByteArrayUtils.byteArrayToLong(value) + 1;
			}
			store.put(key, ByteArrayUtils.longToByteArray(id));
			return id;
		} finally {
			lock.unlock();
		}
	}
}
