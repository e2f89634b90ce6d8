package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.StorageException;

/** Capability of a storage system to describe its contents for debugging. */
public interface IStorageInfoCapability extends IStorageSystemCapability {

	/** Returns a human-readable description of the storage. */
	String getStorageInfo() throws StorageException;
}
