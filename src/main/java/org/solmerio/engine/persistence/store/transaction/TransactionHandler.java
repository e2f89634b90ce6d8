package org.solmerio.engine.persistence.store.transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import org.solmerio.engine.persistence.store.capability.ICopyAndManagementCapability;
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
			public void removeStorageSystem(String storageSystemName) {
				synchronized (TransactionHandler.this) {
					removedStorageSystems.add(storageSystemName);
					for (TransactionalStore store : getStores(storageSystemName).values()) {
						store.clear();
					}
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
	 * Store that keeps written values and removed keys in buffer stores and reads through them to the base store. It
	 * answers capabilities as its base store; the sibling stores of a base store that copies stores are transactional
	 * too.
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

		/**
		 * The sibling stores of this store and of its siblings, or <code>null</code> if the base store has no
		 * {@link ICopyAndManagementCapability}.
		 */
		private final TransactionalCopyCapability copyCapability;

		/** Constructor. */
		private TransactionalStore(IStore baseStore) {
			this.baseStore = baseStore;
			this.copyCapability = baseStore.getCapability(ICopyAndManagementCapability.class)
					.map(TransactionalCopyCapability::new).orElse(null);
		}

		/** Constructor for a sibling store, which shares the siblings of its store. */
		private TransactionalStore(IStore baseStore, TransactionalCopyCapability copyCapability, boolean baseCleared) {
			this.baseStore = baseStore;
			this.copyCapability = copyCapability;
			this.baseCleared = baseCleared;
		}

		/** Hides all entries of the base store and of its siblings and drops the changes made so far. */
		private synchronized void clear() {
			baseCleared = true;
			if (copyCapability != null) {
				copyCapability.clear();
			}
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

		@Override
		@SuppressWarnings("unchecked")
		public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
			if (capability == ICopyAndManagementCapability.class && copyCapability != null) {
				return Optional.of((T) copyCapability);
			}
			return baseStore.getCapability(capability);
		}

		/** Applies the changes to the store of the given name in the storage system, then those of its siblings. */
		private synchronized void applyTo(IStorageSystem storageSystem, String storeName) throws StorageException {
			if (baseCleared) {
				storageSystem.removeStore(storeName);
			}
			IStore target = storageSystem.openStore(storeName);
			applyTo(target);
			if (copyCapability != null) {
				copyCapability.applyTo(target.getCapability(ICopyAndManagementCapability.class).orElseThrow());
			}
		}

		/** Applies the removals and writes to the target store. */
		private synchronized void applyTo(IStore target) throws StorageException {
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
			target.remove(keysToRemove);
			target.put(entriesToWrite);
		}

		/**
		 * The {@link ICopyAndManagementCapability} of the store and its siblings: siblings opened, copied and deleted
		 * in the transaction are transactional stores, applied to the siblings of the base store on commit.
		 */
		private class TransactionalCopyCapability implements ICopyAndManagementCapability {

			/** The capability of the base store. */
			private final ICopyAndManagementCapability baseCapability;

			/** The siblings opened or created in this transaction, by name suffix. */
			private final Map<String, TransactionalStore> siblings = new HashMap<>();

			/** The name suffixes of the siblings deleted in this transaction. */
			private final Set<String> deletedSiblings = new HashSet<>();

			/** Constructor. */
			private TransactionalCopyCapability(ICopyAndManagementCapability baseCapability) {
				this.baseCapability = baseCapability;
			}

			/** Forgets the siblings, as the removal of the store removes them. */
			private synchronized void clear() {
				siblings.clear();
				deletedSiblings.clear();
			}

			@Override
			public synchronized TransactionalStore openSiblingStore(String nameSuffix) throws StorageException {
				TransactionalStore sibling = siblings.get(nameSuffix);
				if (sibling == null) {
					if (existsInBase(nameSuffix)) {
						sibling = new TransactionalStore(baseCapability.openSiblingStore(nameSuffix), this, false);
					} else {
						sibling = new TransactionalStore(bufferStoreFactory.get(), this, true);
					}
					siblings.put(nameSuffix, sibling);
				}
				return sibling;
			}

			/** Returns whether the sibling exists in the base store and was not removed in this transaction. */
			private boolean existsInBase(String nameSuffix) throws StorageException {
				return !TransactionalStore.this.baseCleared && !deletedSiblings.contains(nameSuffix)
						&& baseCapability.siblingStoreExists(nameSuffix);
			}

			@Override
			public synchronized boolean siblingStoreExists(String nameSuffix) throws StorageException {
				return siblings.containsKey(nameSuffix) || existsInBase(nameSuffix);
			}

			@Override
			public synchronized void copyToSiblingStore(String sourceStoreNameSuffix, String targetStoreNameSuffix)
					throws StorageException {
				if (siblingStoreExists(targetStoreNameSuffix)) {
					throw new StorageException("Target store suffix " + targetStoreNameSuffix + " already exists!");
				}
				if (!siblingStoreExists(sourceStoreNameSuffix)) {
					throw new StorageException("Source store suffix " + sourceStoreNameSuffix + " does not exist!");
				}
				TransactionalStore target = openSiblingStore(targetStoreNameSuffix);
				for (Map.Entry<byte[], byte[]> entry : openSiblingStore(sourceStoreNameSuffix).collect(new byte[0], null)
						.entrySet()) {
					target.put(entry.getKey(), entry.getValue());
				}
			}

			@Override
			public synchronized void deleteSiblingStore(String nameSuffix) {
				siblings.remove(nameSuffix);
				deletedSiblings.add(nameSuffix);
			}

			/** Applies the deletions of siblings and the changes of the siblings to those of the target. */
			private synchronized void applyTo(ICopyAndManagementCapability target) throws StorageException {
				for (String nameSuffix : deletedSiblings) {
					if (target.siblingStoreExists(nameSuffix)) {
						target.deleteSiblingStore(nameSuffix);
					}
				}
				for (Map.Entry<String, TransactionalStore> entry : siblings.entrySet()) {
					if (entry.getValue().baseCleared && target.siblingStoreExists(entry.getKey())) {
						target.deleteSiblingStore(entry.getKey());
					}
					entry.getValue().applyTo(target.openSiblingStore(entry.getKey()));
				}
			}
		}
	}
}
