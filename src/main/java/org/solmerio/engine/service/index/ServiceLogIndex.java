package org.solmerio.engine.service.index;

import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** An index to store the logs of service calls that belong to no project. */
@Index(name = ServiceLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ServiceLogIndex extends LogIndexBase<ShortServiceLog, DetailedServiceLog> implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "global-service-log";

	/** Constructor. */
	public ServiceLogIndex(IStore store) {
		super(store);
	}
}
