package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** An index to store critical events of the jobs of a project (e.g. rollbacks). */
@Index(name = ProjectCriticalEventWorkerLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ProjectCriticalEventWorkerLogIndex extends LogIndexBase<CriticalEventShortWorkerLog, DetailedWorkerLog>
		implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "project-critical-event-worker-log";

	/** Constructor. */
	public ProjectCriticalEventWorkerLogIndex(IStore store) {
		super(store);
	}

	/** Inserts the critical event of a job; it has no detailed log. */
	public void insertWorkerLog(CriticalEventShortWorkerLog shortLog) throws StorageException {
		insertLog(shortLog, null);
	}
}
