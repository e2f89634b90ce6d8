/*
 * Implements IStore as a sink: both put variants accept and drop their input, while every read,
 * remove, scan, lock and capability call throws UnsupportedOperationException, so code handed this
 * store may only write to it.
 */
package org.solmerio.engine.index.migration;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A store that does nothing. This can be used when a store will only be
 * modified by an aggregating migrator.
 */
public class DiscardingStore implements IStore {

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) {
		// Nothing put is kept, so there is no value to return; failing here exposes any caller
		// that expects to read back its writes.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> get(List<byte[]> keys) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	public void put(byte[] key, byte[] value) {
		// Do nothing
	}

	/** {@inheritDoc} */
	public void put(PairList<byte[], byte[]> keysValues) {
		// Do nothing
	}

	/** {@inheritDoc} */
	public void remove(byte[] key) {
		// Unlike put, removal throws instead of doing nothing, so a caller that relies on deletion
		// fails at once.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	public void remove(List<byte[]> keys) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	public void removeByPrefix(byte[] prefix) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) {
		// All six scan and scanKeys overloads throw for the same reason: the store holds no
		// entries to visit.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	public void scan(List<byte[]> prefixes, List<? extends IKeyValueCallback> callback) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	public void scanKeys(List<byte[]> prefixes, List<? extends IKeyValueCallback> callback) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String suffix) {
		// No lock is handed out, so callers that need exclusive access cannot use this store.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		// Even a capability probe throws rather than answering with an empty Optional.
		throw new UnsupportedOperationException();
	}

}
