package org.solmerio.engine.service.handler;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores the number of service calls per recording interval, keyed by the
 * time the interval was recorded. The keys sort chronologically.
 */
@Index(name = ServiceLoadIndex.INDEX_NAME)
public class ServiceLoadIndex extends LongIndex implements IGlobalIndex {

	/** Name of the index. */
	/* package */ static final String INDEX_NAME = "service-load";

	/** Constructor. */
	public ServiceLoadIndex(IStore store) {
		super(store);
	}

	/** Stores the number of service calls recorded at the given time. */
	public void updateServiceCalls(long timestamp, int serviceCalls) throws StorageException {
		setValue(createKey(timestamp), (long) serviceCalls);
	}

	/** Returns the key for the timestamp, zero padded so keys sort by time. */
	private static String createKey(long timestamp) {
		return String.format("%019d", timestamp);
	}
}
