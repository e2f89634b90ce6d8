/*
 * Registers the compressed project index named "project-worker-log-digest", with Long declared as
 * its value class, and marks it rollbackable. All storage behaviour is inherited from
 * WorkerLogDigestIndexBase; only the name and registration are added.
 */
package org.solmerio.engine.index.core;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;

/** An index to store aggregated worker logs. */
@Index(name = ProjectWorkerLogDigestIndex.INDEX_NAME, options = EStorageOption.COMPRESSED, valueClasses = Long.class)
public class ProjectWorkerLogDigestIndex
		extends WorkerLogDigestIndexBase
		implements IProjectIndex, IRollbackableIndex {

	/** Index name. */
	public static final String INDEX_NAME = "project-worker-log-digest";

	/**
	 * Constructor
	 */
	public ProjectWorkerLogDigestIndex(IStore store) {
		// The class holds no state of its own beyond what the base keeps.
		super(store);
	}
}
