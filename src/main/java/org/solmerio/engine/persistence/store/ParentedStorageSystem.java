package org.solmerio.engine.persistence.store;

import org.solmerio.engine.persistence.index.schema.IndexSchema;

/**
 * Storage system that is backed by a parent storage system: the stores named in its own schema are opened in its own
 * storage system, all other stores in the parent.
 */
public class ParentedStorageSystem implements IStorageSystem {

	/** The storage system holding the stores of the own schema. */
	private final IStorageSystem storageSystem;

	/** The parent storage system holding all other stores. */
	private final IStorageSystem parentStorageSystem;

	/** The schema of {@link #storageSystem}. */
	private final IndexSchema schema;

	/** Constructor. */
	public ParentedStorageSystem(IStorageSystem storageSystem, IStorageSystem parentStorageSystem,
			IndexSchema schema) {
		this.storageSystem = storageSystem;
		this.parentStorageSystem = parentStorageSystem;
		this.schema = schema;
	}

	/** Returns the storage system that holds the store with the given name. */
	private IStorageSystem getHoldingStorageSystem(String storeName) throws StorageException {
		if (schema.getEntry(storeName) != null) {
			return storageSystem;
		}
		return parentStorageSystem;
	}

	@Override
	public IStore openStore(String storeName) throws StorageException {
		return getHoldingStorageSystem(storeName).openStore(storeName);
	}

	/** Removes the store from the own storage system only; the parent's stores are never removed through a child. */
	@Override
	public void removeStore(String storeName) throws StorageException {
		storageSystem.removeStore(storeName);
	}

	@Override
	public int getStorageSystemId() {
		return storageSystem.getStorageSystemId();
	}
}
