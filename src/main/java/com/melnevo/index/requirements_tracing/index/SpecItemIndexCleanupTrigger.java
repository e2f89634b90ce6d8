package com.melnevo.index.requirements_tracing.index;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Deletes the imported spec items of a project (the {@link SpecItemIndex} and the {@link SpecItemHistoryIndex}), so
 * that the next synchronizer run imports them anew. Stored queries and code references stay.
 */
public class SpecItemIndexCleanupTrigger extends PrivilegedTriggerBase {

	@Override
	public void execute() throws StorageException {
		IStorageSystem storageSystem = indexLayer.openRawProjectStorageSystem(jobDescriptor.getInternalProjectId());
		for (String storeName : new String[] { SpecItemIndex.INDEX_NAME, SpecItemHistoryIndex.INDEX_NAME }) {
			storageSystem.openStore(storeName).removeByPrefix(new byte[0]);
		}
	}
}
