/*
 * Keeps interaction short logs for a project in a compressed index, reusing LogIndexBase for
 * level-prefixed, timestamp-keyed storage, and adds a bulk insert that stores these entries
 * without detailed logs.
 */
package org.solmerio.engine.index.core;

import java.util.Collection;

import org.solmerio.engine.index.shared.ShortInteractionLog;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** An index to store interaction logs. */
@Index(name = ProjectInteractionLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ProjectInteractionLogIndex
		extends LogIndexBase<ShortInteractionLog, DetailedWorkerLog>
		implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "project-interaction-log";

	/**
	 * Constructor
	 */
	public ProjectInteractionLogIndex(IStore store) {
		// The store is passed to the base class as is.
		super(store);
	}

	/**
	 * Inserts new interaction short logs without detailed logs.
	 */
	public void insertInteractionLogs(Collection<ShortInteractionLog> interactionLogs) throws StorageException {
		// Each entry is inserted separately and takes the store lock separately, so two logs
		// sharing timestamp 1000 are stored at 1000 and 1001.
		for (ShortInteractionLog interactionLog : interactionLogs) {
			// With null, nothing is written to the detail partition for this entry.
			insertLog(interactionLog, null);
		}
	}
}
