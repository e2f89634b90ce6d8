package org.solmerio.engine.persistence.store;

/** A group of named {@link IStore}s. */
public interface IStorageSystem {

	/** Opens the store with the given name, creating it if needed. */
	IStore openStore(String storeName) throws StorageException;

	/** Removes the store with the given name and all of its contents. */
	void removeStore(String storeName) throws StorageException;

	/** Returns the ID of this storage system (see {@link org.solmerio.engine.persistence.store.util.StorageSystemIdManager}). */
	int getStorageSystemId();
}
