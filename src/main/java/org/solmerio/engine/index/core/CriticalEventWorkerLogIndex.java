package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** An index to store critical events of maintenance jobs (e.g. rollbacks). */
@Index(name = CriticalEventWorkerLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class CriticalEventWorkerLogIndex extends LogIndexBase<CriticalEventShortWorkerLog, DetailedWorkerLog>
		implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "global-critical-event-worker-log";

	/** Constructor. */
	public CriticalEventWorkerLogIndex(IStore store) {
		super(store);
	}

	/** Inserts the critical event of a job; it has no detailed log. */
	public void insertWorkerLog(CriticalEventShortWorkerLog shortLog) throws StorageException {
		insertLog(shortLog, null);
	}
}
