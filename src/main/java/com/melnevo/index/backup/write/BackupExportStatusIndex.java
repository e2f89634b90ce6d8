package com.melnevo.index.backup.write;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;

/** Global index of the backup export statuses, keyed by backup ID. */
@Index(name = BackupExportStatusIndex.INDEX_NAME, valueClasses = BackupExportStatus.class)
public class BackupExportStatusIndex extends SerializationBasedValueIndex<BackupExportStatus> implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "backup-export-status";

	/** Constructor. */
	public BackupExportStatusIndex(IStore store) {
		super(store);
	}
}
