/*
 * Serves the status of one import job, named by the ID given at construction, by reading it from
 * the global import status index for the shared logic in BackupStatusServiceBase; unlike the
 * export job service, it offers no download.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupImportStatusIndex;

import org.solmerio.engine.persistence.store.StorageException;

/** Service for managing individual jobs. */
public class BackupImportJobService extends BackupStatusServiceBase<BackupImportStatus> {

	/** Constructor. */
	public BackupImportJobService(String backupId) {
		super(backupId);
	}

	@Override
	protected BackupImportStatus getStatusSummary(String key) throws StorageException {
		return openGlobalIndex(BackupImportStatusIndex.class).getValue(key);
	}

}
