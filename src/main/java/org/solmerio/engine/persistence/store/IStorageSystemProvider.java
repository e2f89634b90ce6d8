package org.solmerio.engine.persistence.store;

import java.util.Optional;

import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;

/** Storage engine that provides named {@link IStorageSystem}s. */
public interface IStorageSystemProvider {

	/** Opens the storage system with the given name, creating it if needed. */
	IStorageSystem openStorageSystem(String storageSystemName) throws StorageException;

	/** Removes the storage system with the given name and all of its stores. */
	void removeStorageSystem(String storageSystemName) throws StorageException;

	/** Closes the storage engine. */
	void close() throws StorageException;

	/** Returns the capability of the given type if this engine supports it. */
	<T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability);
}
