package org.solmerio.engine.persistence.store.mem;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.util.StorageSystemIdManager;

/** Storage engine that keeps all storage systems and stores in memory; nothing survives the process. */
public class InMemoryStorageSystemProvider implements IStorageSystemProvider {

	/** The storage systems by name. */
	private final Map<String, InMemoryStorageSystem> storageSystems = new ConcurrentHashMap<>();

	/** {@inheritDoc} */
	@Override
	public IStorageSystem openStorageSystem(String storageSystemName) {
		return storageSystems.computeIfAbsent(storageSystemName, name -> new InMemoryStorageSystem(
				StorageSystemIdManager.getInstance().getOrCreateId(name)));
	}

	/** {@inheritDoc} */
	@Override
	public void removeStorageSystem(String storageSystemName) {
		StorageSystemIdManager.getInstance().removeStorageSystem(storageSystemName);
		storageSystems.remove(storageSystemName);
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		storageSystems.clear();
	}

	/** {@inheritDoc} */
	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		return Optional.empty();
	}

	/** A storage system holding its stores in memory. */
	private static class InMemoryStorageSystem implements IStorageSystem {

		/** The stores by name. */
		private final Map<String, InMemoryStore> stores = new ConcurrentHashMap<>();

		/** The ID of the storage system. */
		private final int storageSystemId;

		/** Constructor. */
		private InMemoryStorageSystem(int storageSystemId) {
			this.storageSystemId = storageSystemId;
		}

		/** {@inheritDoc} */
		@Override
		public IStore openStore(String storeName) {
			return stores.computeIfAbsent(storeName, name -> new InMemoryStore());
		}

		/** {@inheritDoc} */
		@Override
		public void removeStore(String storeName) {
			stores.remove(storeName);
		}

		/** {@inheritDoc} */
		@Override
		public int getStorageSystemId() {
			return storageSystemId;
		}
	}
}
