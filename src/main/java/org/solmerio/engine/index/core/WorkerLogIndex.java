package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** An index to store the worker logs of maintenance jobs. */
@Index(name = WorkerLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class WorkerLogIndex extends LogIndexBase<ShortWorkerLog, DetailedWorkerLog>
		implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "global-worker-log";

	/** Constructor. */
	public WorkerLogIndex(IStore store) {
		super(store);
	}

	/** Inserts the short and, if present, the detailed log of the given worker log data. */
	public void insertWorkerLog(WorkerLogData workerLogData) throws StorageException {
		insertLog(workerLogData.shortWorkerLog, workerLogData.detailedWorkerLog);
	}
}
