package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.StorageException;

/** Capability of a storage system that needs maintenance at regular intervals. */
public interface IPeriodicMaintenanceCapability extends IStorageSystemCapability {

	/** Performs the maintenance. */
	void performMaintenance() throws StorageException;
}
