/*
 * Lists recent backup imports by handing every entry of the global BackupImportStatusIndex to the
 * base class, which converts, sorts and trims them.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupImportStatusIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Service to retrieve summaries of backup imports.
 */
public class BackupImportSummaryService extends BackupSummaryServiceBase<BackupImportStatus> {

	@Override
	protected PairList<String, BackupImportStatus> getAllEntries() throws StorageException {
		return openGlobalIndex(BackupImportStatusIndex.class).getAllEntries();
	}

}
