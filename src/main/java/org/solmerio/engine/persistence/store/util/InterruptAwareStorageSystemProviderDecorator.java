/*
 * Wraps a storage system provider so that store reads, writes, removals and scans, and the removal
 * of stores and storage systems, first check the calling thread's interrupt flag. decorate returns
 * a provider whose openStorageSystem opens the inner system and wraps it. That system's openStore
 * wraps each store in InterruptAwareStore. Opening, closing, id lookups and capability lookups
 * pass straight through without a check.
 */
package org.solmerio.engine.persistence.store.util;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Decorator whose stores fail with a {@link StorageException} when the calling thread was interrupted, so that an
 * interrupted job stops at its next store access.
 */
public class InterruptAwareStorageSystemProviderDecorator implements IStorageSystemProviderDecorator {

	@Override
	public IStorageSystemProvider decorate(IStorageSystemProvider provider) {
		// Each call builds a new wrapper that holds only the captured inner provider, so one inner
		// provider can be decorated several times.
		return new IStorageSystemProvider() {

			@Override
			public IStorageSystem openStorageSystem(String storageSystemName) throws StorageException {
				IStorageSystem storageSystem = provider.openStorageSystem(storageSystemName);
				return new IStorageSystem() {

					@Override
					public IStore openStore(String storeName) throws StorageException {
						// There is no check here, so a store can still be opened on an interrupted
						// thread. Only operations on the returned store fail.
						return new InterruptAwareStore(storageSystem.openStore(storeName));
					}

					@Override
					public void removeStore(String storeName) throws StorageException {
						// The check runs before delegating, so an interrupted thread never reaches
						// the inner removal.
						checkInterrupted();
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
				// As in removeStore, an interrupted thread fails before any store of the system is
				// removed.
				checkInterrupted();
				provider.removeStorageSystem(storageSystemName);
			}

			@Override
			public void close() throws StorageException {
				provider.close();
			}

			@Override
			public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
				// Capabilities are returned exactly as the inner provider gives them, and this
				// wrapper adds no interrupt check to calls made through them.
				return provider.getCapability(capability);
			}
		};
	}

	/** Throws if the current thread was interrupted. The interrupt flag stays set. */
	private static void checkInterrupted() throws StorageException {
		// isInterrupted, unlike Thread.interrupted, leaves the flag set, so every later store call
		// on this thread also fails until something else clears the flag.
		if (Thread.currentThread().isInterrupted()) {
			throw new StorageException("Storage access was interrupted");
		}
	}

	/** Store that checks for an interrupt before each operation. */
	private static class InterruptAwareStore extends DelegatingStore {

		/** Constructor. */
		private InterruptAwareStore(IStore store) {
			super(store);
		}

		@Override
		public byte[] get(byte[] key) throws StorageException {
			checkInterrupted();
			return super.get(key);
		}

		@Override
		public List<byte[]> get(List<byte[]> keys) throws StorageException {
			checkInterrupted();
			return super.get(keys);
		}

		@Override
		public void put(byte[] key, byte[] value) throws StorageException {
			checkInterrupted();
			super.put(key, value);
		}

		@Override
		public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
			checkInterrupted();
			super.put(keysValues);
		}

		@Override
		public void remove(byte[] key) throws StorageException {
			checkInterrupted();
			super.remove(key);
		}

		@Override
		public void remove(List<byte[]> keys) throws StorageException {
			checkInterrupted();
			super.remove(keys);
		}

		@Override
		public void removeByPrefix(byte[] prefix) throws StorageException {
			checkInterrupted();
			super.removeByPrefix(prefix);
		}

		@Override
		public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
			// The flag is checked once, before the scan starts. This wrapper does not check again
			// while entries are delivered, so an interrupt during a scan is seen at the next call.
			checkInterrupted();
			super.scan(beginKey, endKey, callback);
		}

		@Override
		public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
			checkInterrupted();
			super.scan(prefix, callback);
		}

		@Override
		public void scan(List<byte[]> prefixes, List<? extends IKeyValueCallback> callbacks)
				throws StorageException {
			// A single check covers all prefixes, which are handed to the inner store in one call.
			checkInterrupted();
			super.scan(prefixes, callbacks);
		}

		@Override
		public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
			checkInterrupted();
			super.scanKeys(beginKey, endKey, callback);
		}

		@Override
		public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
			checkInterrupted();
			super.scanKeys(prefix, callback);
		}

		@Override
		public void scanKeys(List<byte[]> prefixes, List<? extends IKeyValueCallback> callbacks)
				throws StorageException {
			checkInterrupted();
			super.scanKeys(prefixes, callbacks);
		}
	}
}
