package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.StorageException;

/** Capability of a storage system to compact its files on request. */
public interface ICompactionCapability extends IStorageSystemCapability {

	/** Runs a full compaction of the storage. This may take long. */
	void runFullCompaction() throws StorageException;
}
