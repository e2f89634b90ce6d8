package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;

/**
 * This is an index to track digests of global worker logs.
 */
@Index(name = GlobalWorkerLogDigestIndex.INDEX_NAME, options = EStorageOption.COMPRESSED, valueClasses = Long.class)
public class GlobalWorkerLogDigestIndex extends WorkerLogDigestIndexBase
		implements IGlobalIndex, IRollbackableIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "global-worker-log-digest";

	/** Constructor */
	public GlobalWorkerLogDigestIndex(IStore store) {
		// All storage behaviour comes from WorkerLogDigestIndexBase; this class only adds the
		// index annotation and the global and rollbackable interfaces.
		super(store);
	}
}
