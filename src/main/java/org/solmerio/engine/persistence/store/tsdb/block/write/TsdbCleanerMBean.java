package org.solmerio.engine.persistence.store.tsdb.block.write;

/** MBean interface for the {@link TsdbCleaner}. */
public interface TsdbCleanerMBean {
	/** The number of invalidations since the last update of segments with updates. */
	int getInvalidationsSinceLastUpdate();

	/** The number of segments with updates that were not yet submitted to the segment manager. */
	int getNumberOfSegmentsWithUpdates();

	/** The number of segment which currently hold invalidation data. */
	int getNumberOfSegmentsWithInvalidatedBlocks();

	/** The number of addresses that were invalidated and are being stored by the cleaner. */
	int getInvalidatedBlocksCount();

	/** The size (in bytes) of all addresses that were invalidated and are being stored by the cleaner. */
	long getInvalidatedBlocksSize();
}
