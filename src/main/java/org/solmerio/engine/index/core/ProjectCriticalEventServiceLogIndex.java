/*
 * Registers a compressed project index named "project-critical-event-log" that stores
 * critical-event short logs, each with an optional detailed service log, through LogIndexBase.
 * Short entries are keyed by level prefix plus timestamp, details live in a separate partition,
 * and rollback does nothing.
 */
package org.solmerio.engine.index.core;

import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** An index to store critical events. */
@Index(name = ProjectCriticalEventServiceLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ProjectCriticalEventServiceLogIndex
		extends LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>
		implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "project-critical-event-log";

	/**
	 * Constructor
	 */
	public ProjectCriticalEventServiceLogIndex(IStore store) {
		// All locking, timestamp adjustment and purging come from LogIndexBase.
		super(store);
	}
}
