/*
 * Wraps a store so that reads and scans are inherited unchanged from DelegatingStore, while every
 * put and remove variant, including removeByPrefix, throws before the wrapped store is touched.
 */
package org.solmerio.engine.persistence.store.util;

import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.PairList;

/** Store that allows reading the wrapped store and rejects all writes. */
public class ReadOnlyStore extends DelegatingStore {

	/** Constructor. */
	public ReadOnlyStore(IStore store) {
		super(store);
	}

	/** Returns the exception thrown for every write. */
	private static StorageException readOnlyException() {
		// A new exception is built on each call, so each failure carries the stack trace of its
		// own caller.
		return new StorageException("Store was opened read-only and may not be modified!");
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		throw readOnlyException();
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		// Even an empty batch is rejected, because the argument is never looked at.
		throw readOnlyException();
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		throw readOnlyException();
	}

	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		throw readOnlyException();
	}

	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		throw readOnlyException();
	}
}
