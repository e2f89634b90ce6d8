package org.solmerio.engine.persistence.store.transaction;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.persistence.store.base.StoreBase;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Runs changes to storage as one transaction: the provider returned by {@link #decorate(IStorageSystemProvider)}
 * keeps all writes and removals in buffer stores (created by the given factory) and reads through them.
 * {@link #commit()} applies the changes to the decorated provider and invalidates the caches of the given cache
 * provider; {@link #rollback()} drops them.
 */
public class TransactionHandler implements IStorageSystemProviderDecorator {

	/** The caches to invalidate after a commit. */
	private final StorageCacheProvider storageCacheProvider;

	/** Creates the buffer stores. */
	private final Supplier<IStore> bufferStoreFactory;

	/** The decorated provider; set by {@link #decorate(IStorageSystemProvider)}. */
	private IStorageSystemProvider provider;

	/** Names of the storage systems removed in this transaction, in order. */
	private final Set<String> removedStorageSystems = new LinkedHashSet<>();

	/** The transactional stores by storage system name and store name. */
	private final Map<String, Map<String, TransactionalStore>> stores = new ConcurrentHashMap<>();

	/** Constructor. */
	public TransactionHandler(StorageCacheProvider storageCacheProvider, Supplier<IStore> bufferStoreFactory) {
		this.storageCacheProvider = storageCacheProvider;
		this.bufferStoreFactory = bufferStoreFactory;
	}

	/** {@inheritDoc} */
	@Override
	public IStorageSystemProvider decorate(IStorageSystemProvider provider) {
		this.provider = provider;
		return new IStorageSystemProvider() {

			@Override
			public IStorageSystem openStorageSystem(String storageSystemName) throws StorageException {
				return new TransactionalStorageSystem(storageSystemName);
			}

			@Override
			public synchronized void removeStorageSystem(String storageSystemName) {
				removedStorageSystems.add(storageSystemName);
				for (TransactionalStore store : getStores(storageSystemName).values()) {
					store.clear();
				}
			}

			@Override
			public void close() {
				// the decorated provider is closed by its owner
			}

			@Override
			public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
				return provider.getCapability(capability);
			}
		};
	}

	/** Returns the transactional stores of the storage system. */
	private Map<String, TransactionalStore> getStores(String storageSystemName) {
		return stores.computeIfAbsent(storageSystemName, name -> new ConcurrentHashMap<>());
	}

	/** Applies all changes to the decorated provider and invalidates the caches. */
	public synchronized void commit() throws StorageException {
		for (String storageSystemName : removedStorageSystems) {
			provider.removeStorageSystem(storageSystemName);
		}
		for (Map.Entry<String, Map<String, TransactionalStore>> entry : stores.entrySet()) {
			IStorageSystem storageSystem = provider.openStorageSystem(entry.getKey());
			for (Map.Entry<String, TransactionalStore> storeEntry : entry.getValue().entrySet()) {
				storeEntry.getValue().applyTo(storageSystem, storeEntry.getKey());
			}
		}
		discardChanges();
		storageCacheProvider.invalidateCaches();
	}

	/** Drops all changes. */
	public synchronized void rollback() {
		discardChanges();
	}

	/** Forgets all recorded changes. */
	private void discardChanges() {
		removedStorageSystems.clear();
		stores.clear();
	}

	/** Storage system whose stores are transactional. */
	private class TransactionalStorageSystem implements IStorageSystem {

		/** The name of the storage system. */
		private final String storageSystemName;

		/** Constructor. */
		private TransactionalStorageSystem(String storageSystemName) {
			this.storageSystemName = storageSystemName;
		}

		@Override
		public IStore openStore(String storeName) throws StorageException {
			synchronized (TransactionHandler.this) {
				Map<String, TransactionalStore> systemStores = getStores(storageSystemName);
				TransactionalStore store = systemStores.get(storeName);
				if (store == null) {
					store = new TransactionalStore(provider.openStorageSystem(storageSystemName).openStore(storeName));
					if (removedStorageSystems.contains(storageSystemName)) {
						store.clear();
					}
					systemStores.put(storeName, store);
				}
				return store;
			}
		}

		@Override
		public void removeStore(String storeName) throws StorageException {
			((TransactionalStore) openStore(storeName)).clear();
		}

		@Override
		public int getStorageSystemId() {
			try {
				return provider.openStorageSystem(storageSystemName).getStorageSystemId();
			} catch (StorageException e) {
				throw new IllegalStateException("Could not open storage system " + storageSystemName, e);
			}
		}
	}

	/**
	 * Store that keeps written values and removed keys in buffer stores and reads through them to the base store.
	 */
	private class TransactionalStore extends StoreBase {

		/** The store the changes are applied to. */
		private final IStore baseStore;

		/** The written values. */
		private final IStore writtenValues = bufferStoreFactory.get();

		/** The removed keys (with empty values). */
		private final IStore removedKeys = bufferStoreFactory.get();

		/** Whether the base store was removed, so that none of its entries are visible. */
		private boolean baseCleared;

		/** Constructor. */
		private TransactionalStore(IStore baseStore) {
			this.baseStore = baseStore;
		}

		/** Hides all entries of the base store and drops the changes made so far. */
		private synchronized void clear() {
			baseCleared = true;
			try {
				writtenValues.removeByPrefix(new byte[0]);
				removedKeys.removeByPrefix(new byte[0]);
			} catch (StorageException e) {
				throw new IllegalStateException("Could not clear buffer store", e);
			}
		}

		@Override
		public synchronized byte[] get(byte[] key) throws StorageException {
			byte[] value = writtenValues.get(key);
			if (value != null) {
				return value;
			}
			if (baseCleared || removedKeys.get(key) != null) {
				return null;
			}
			return baseStore.get(key);
		}

		@Override
		public synchronized void put(byte[] key, byte[] value) throws StorageException {
			writtenValues.put(key, value);
			removedKeys.remove(key);
		}

		@Override
		public synchronized void remove(byte[] key) throws StorageException {
			writtenValues.remove(key);
			removedKeys.put(key, new byte[0]);
		}

		@Override
		public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
			for (Map.Entry<byte[], byte[]> entry : collect(beginKey, endKey).entrySet()) {
				callback.callback(entry.getKey(), entry.getValue());
			}
		}

		@Override
		public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
			for (byte[] key : collect(beginKey, endKey).keySet()) {
				callback.callback(key, null);
			}
		}

		/** Returns the visible entries of the key range, ordered. */
		private synchronized TreeMap<byte[], byte[]> collect(byte[] beginKey, byte[] endKey)
				throws StorageException {
			TreeMap<byte[], byte[]> entries = new TreeMap<>(ByteArrayComparator.INSTANCE);
			if (!baseCleared) {
				baseStore.scan(beginKey, endKey, (key, value) -> {
					synchronized (entries) {
						entries.put(key, value);
					}
				});
				removedKeys.scanKeys(beginKey, endKey, (key, value) -> entries.remove(key));
			}
			writtenValues.scan(beginKey, endKey, entries::put);
			return entries;
		}

		@Override
		public Lock obtainLock(String suffix) {
			return baseStore.obtainLock(suffix);
		}

		/** Applies the changes to the store of the given name in the storage system. */
		private synchronized void applyTo(IStorageSystem storageSystem, String storeName) throws StorageException {
			if (baseCleared) {
				storageSystem.removeStore(storeName);
			}
			List<byte[]> keysToRemove = new ArrayList<>();
			removedKeys.scanKeys(new byte[0], (key, value) -> {
				synchronized (keysToRemove) {
					keysToRemove.add(key);
				}
			});
			PairList<byte[], byte[]> entriesToWrite = new PairList<>();
			writtenValues.scan(new byte[0], (key, value) -> {
				synchronized (entriesToWrite) {
					entriesToWrite.add(key, value);
				}
			});
			IStore target = storageSystem.openStore(storeName);
			target.remove(keysToRemove);
			target.put(entriesToWrite);
		}
	}
}
