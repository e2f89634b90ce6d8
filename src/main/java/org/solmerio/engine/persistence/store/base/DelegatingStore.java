/*
 * Forwards every IStore call unchanged to one wrapped store, so a subclass can change a few
 * operations and inherit the rest. Since performWithLock is not overridden, the interface default
 * takes its lock through obtainLock, which here comes from the delegate, so wrapper and wrapped
 * store share one store lock. Capabilities are likewise looked up only on the delegate.
 */
package org.solmerio.engine.persistence.store.base;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.lib.commons.collections.PairList;

/** Store that passes all calls to another store. Subclasses override the calls they change. */
public class DelegatingStore implements IStore {

	/** The store all calls are passed to. */
	protected final IStore delegate;

	/** Constructor. */
	public DelegatingStore(IStore delegate) {
		// The delegate is fixed at construction; with a null delegate every forwarded call fails
		// with a NullPointerException.
		this.delegate = delegate;
	}

	/** Returns the store all calls are passed to. */
	public IStore getDelegate() {
		return delegate;
	}

	@Override
	public byte[] get(byte[] key) throws StorageException {
		return delegate.get(key);
	}

	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		// Batch reads go straight to the delegate, not through get(byte[]), so a subclass that
		// overrides only the single-key get does not see batched reads.
		return delegate.get(keys);
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		delegate.put(key, value);
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		// Likewise the batch put, the list remove and removeByPrefix bypass any single-key
		// override of a subclass.
		delegate.put(keysValues);
	}

	@Override
	public void remove(byte[] key) throws StorageException {
		delegate.remove(key);
	}

	@Override
	public void remove(List<byte[]> keys) throws StorageException {
		delegate.remove(keys);
	}

	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		delegate.removeByPrefix(prefix);
	}

	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		delegate.scan(beginKey, endKey, callback);
	}

	@Override
	public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		delegate.scan(prefix, callback);
	}

	@Override
	public void scan(List<byte[]> prefixes, List<? extends IKeyValueCallback> callbacks) throws StorageException {
		delegate.scan(prefixes, callbacks);
	}

	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		delegate.scanKeys(beginKey, endKey, callback);
	}

	@Override
	public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
		delegate.scanKeys(prefix, callback);
	}

	@Override
	public void scanKeys(List<byte[]> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		delegate.scanKeys(prefixes, callbacks);
	}

	@Override
	public Lock obtainLock(String suffix) {
		return delegate.obtainLock(suffix);
	}

	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		// Adds no capability of its own; the result is exactly what the delegate reports.
		return delegate.getCapability(capability);
	}
}
