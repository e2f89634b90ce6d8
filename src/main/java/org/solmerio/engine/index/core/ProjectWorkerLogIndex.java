package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** An index to store the worker logs of the jobs of a project. */
@Index(name = ProjectWorkerLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ProjectWorkerLogIndex extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog>
		implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "project-worker-log";

	/** Constructor. */
	public ProjectWorkerLogIndex(IStore store) {
		super(store);
	}

	/** Inserts the short and, if present, the detailed log of the given worker log data. */
	public void insertWorkerLog(WorkerLogData workerLogData) throws StorageException {
		insertLog(workerLogData.shortWorkerLog, workerLogData.detailedWorkerLog);
	}
}
