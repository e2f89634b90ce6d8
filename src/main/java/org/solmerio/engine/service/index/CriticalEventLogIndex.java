package org.solmerio.engine.service.index;

import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** An index to store the critical events of services that belong to no project. */
@Index(name = CriticalEventLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class CriticalEventLogIndex extends LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>
		implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "global-critical-event-log";

	/** Constructor. */
	public CriticalEventLogIndex(IStore store) {
		super(store);
	}
}
