package com.melnevo.index.backup.read;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;

/** Global index of the backup import statuses, keyed by backup ID. */
@Index(name = BackupImportStatusIndex.INDEX_NAME, valueClasses = BackupImportStatus.class)
public class BackupImportStatusIndex extends SerializationBasedValueIndex<BackupImportStatus> implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "backup-import-status";

	/** Constructor. */
	public BackupImportStatusIndex(IStore store) {
		super(store);
	}
}
