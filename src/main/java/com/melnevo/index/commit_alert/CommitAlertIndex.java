/*
 * Holds the CommitAlerts of each commit through the commit association base class in a
 * commit-isolated store; as it lacks the BACKUP option, BackupWriter's getBackupStores never
 * exports it.
 */
package com.melnevo.index.commit_alert;

import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The alerts raised for each commit. */
@Index(name = CommitAlertIndex.INDEX_NAME, options = EStorageOption.COMMIT_ISOLATED, valueClasses = CommitAlerts.class)
public class CommitAlertIndex extends CommitAssociationIndexBase<CommitAlerts> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "commit-alerts";

	/** Constructor. */
	public CommitAlertIndex(IStore store) {
		// The base class does all storage access on this store.
		super(store);
	}
}
