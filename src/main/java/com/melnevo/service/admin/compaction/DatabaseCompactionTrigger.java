/*
 * Scheduled maintenance job that runs a full compaction through the storage system's compaction
 * capability, if one exists.
 */
package com.melnevo.service.admin.compaction;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ICompactionCapability;

/**
 * A trigger that performs a full storage strategy compaction.
 */
public class DatabaseCompactionTrigger extends MaintenanceTriggerBase {

	@Override
	public void execute() throws StorageException {
		Optional<ICompactionCapability> capability = indexLayer.getRawStorageSystemProvider()
				.getCapability(ICompactionCapability.class);

		// The capability is checked again when the job runs. Without it, the job logs an error
		// instead of throwing, so the job itself ends normally.
		if (capability.isPresent()) {
			capability.get().runFullCompaction();
		} else {
			LogManager.getLogger().error("The storage system in use does not support full database compaction.");
		}
	}
}
