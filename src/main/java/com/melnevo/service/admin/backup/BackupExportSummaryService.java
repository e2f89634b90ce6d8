/*
 * Supplies every export status entry, keyed by backup ID, for BackupSummaryServiceBase to list as
 * job summaries. It reads the same global index that the per-job export service queries.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupExportStatusIndex;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Manages the list of backup job summaries. */
public class BackupExportSummaryService extends BackupSummaryServiceBase<BackupExportStatus> {

	@Override
	protected PairList<String, BackupExportStatus> getAllEntries() throws StorageException {
		return openGlobalIndex(BackupExportStatusIndex.class).getAllEntries();
	}

}
