/*
 * Wraps a storage provider so that stores opened through it are guarded by a read-write lock. The
 * returned provider forwards every call to the wrapped one, except that the storage systems it
 * opens are wrapped too, and their openStore wraps each store in a ReadWriteLockedStore. The lock
 * is held per wrapper instance. Threads therefore exclude each other only if they share the same
 * returned store object.
 */
package org.solmerio.engine.index.run.worker;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Lets the parallel tasks of a job use the stores it opened from several threads: reads of an opened
 * store may run concurrently, while a write excludes all other reads and writes of that store.
 */
public class MultiThreadedReadsStorageSystemProviderDecorator implements IStorageSystemProviderDecorator {

	/** {@inheritDoc} */
	@Override
	public IStorageSystemProvider decorate(IStorageSystemProvider provider) {
		// Only openStorageSystem is intercepted; removal, close and capability lookup pass
		// straight through.
		return new IStorageSystemProvider() {

			@Override
			public IStorageSystem openStorageSystem(String storageSystemName) throws StorageException {
				IStorageSystem storageSystem = provider.openStorageSystem(storageSystemName);
				// Removal and the ID pass through unchanged; only opened stores get a lock.
				return new IStorageSystem() {

					@Override
					public IStore openStore(String storeName) throws StorageException {
						// Each call builds a new wrapper with a fresh lock. Two calls for the same
						// store name give independently locked objects, so exclusion needs one
						// shared instance.
						return new ReadWriteLockedStore(storageSystem.openStore(storeName));
					}

					@Override
					public void removeStore(String storeName) throws StorageException {
						storageSystem.removeStore(storeName);
					}

					@Override
					public int getStorageSystemId() {
						return storageSystem.getStorageSystemId();
					}
				};
			}

			@Override
			public void removeStorageSystem(String storageSystemName) throws StorageException {
				provider.removeStorageSystem(storageSystemName);
			}

			@Override
			public void close() throws StorageException {
				provider.close();
			}

			@Override
			public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
				return provider.getCapability(capability);
			}
		};
	}

	/** A store whose reads share and whose writes exclusively take a read-write lock. */
	private static class ReadWriteLockedStore extends DelegatingStore {

		/** The lock. */
		private final ReadWriteLock lock = new ReentrantReadWriteLock();

		/** Constructor. */
		private ReadWriteLockedStore(IStore delegate) {
			super(delegate);
		}

		/** Runs the read with the read lock. */
		private <T> T read(SupplierWithException<T, StorageException> action) throws StorageException {
			// The lock is taken before the try, so the finally block only unlocks a lock that this
			// thread actually holds.
			lock.readLock().lock();
			try {
				// A StorageException from the action propagates to the caller after the read lock
				// has been released.
				return action.get();
			} finally {
				lock.readLock().unlock();
			}
		}

		/** Runs the write with the write lock. */
		private void write(SupplierWithException<Void, StorageException> action) throws StorageException {
			// With ReentrantReadWriteLock this waits until every current reader has left. A thread
			// that still holds the read lock cannot upgrade to it and would block.
			lock.writeLock().lock();
			try {
				// The action's Void result is discarded; it exists only so write can reuse the
				// supplier type.
				action.get();
			} finally {
				lock.writeLock().unlock();
			}
		}

		@Override
		public byte[] get(byte[] key) throws StorageException {
			return read(() -> super.get(key));
		}

		@Override
		public List<byte[]> get(List<byte[]> keys) throws StorageException {
			return read(() -> super.get(keys));
		}

		@Override
		public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
			// The callback runs while the read lock is held, so writers wait for the whole scan. A
			// callback must not write to this same wrapper, because the read lock cannot be
			// upgraded.
			read(() -> {
				super.scan(beginKey, endKey, callback);
				return null;
			});
		}

		@Override
		public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
			read(() -> {
				super.scan(prefix, callback);
				return null;
			});
		}

		@Override
		public void scan(List<byte[]> prefixes, List<? extends IKeyValueCallback> callbacks) throws StorageException {
			read(() -> {
				super.scan(prefixes, callbacks);
				return null;
			});
		}

		@Override
		public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
			read(() -> {
				super.scanKeys(beginKey, endKey, callback);
				return null;
			});
		}

		@Override
		public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
			read(() -> {
				super.scanKeys(prefix, callback);
				return null;
			});
		}

		@Override
		public void scanKeys(List<byte[]> prefixes, List<? extends IKeyValueCallback> callbacks)
				throws StorageException {
			read(() -> {
				super.scanKeys(prefixes, callbacks);
				return null;
			});
		}

		@Override
		public void put(byte[] key, byte[] value) throws StorageException {
			// Waits until all running gets and scans on this wrapper have finished.
			write(() -> {
				super.put(key, value);
				return null;
			});
		}

		@Override
		public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
			// The whole batch runs under one write lock, so readers using this wrapper see either
			// none or all of it.
			write(() -> {
				super.put(keysValues);
				return null;
			});
		}

		@Override
		public void remove(byte[] key) throws StorageException {
			write(() -> {
				super.remove(key);
				return null;
			});
		}

		@Override
		public void remove(List<byte[]> keys) throws StorageException {
			write(() -> {
				super.remove(keys);
				return null;
			});
		}

		@Override
		public void removeByPrefix(byte[] prefix) throws StorageException {
			// Prefix removal is exclusive as well, so no scan on this wrapper overlaps it.
			write(() -> {
				super.removeByPrefix(prefix);
				return null;
			});
		}
	}
}
