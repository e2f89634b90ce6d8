package org.solmerio.engine.persistence.store.tsdb.perf;

/**
 * MBean interface for {@link BlockWritingPerformanceData}.
 */
public interface BlockWritingPerformanceDataMBean {

	/** @see BlockWritingPerformanceData */
	long getBlocksWritten();

	/** @see BlockWritingPerformanceData */
	long getBlocksInvalidated();

	/** @see BlockWritingPerformanceData */
	long getBlocksInvalidatedBeforeReachingDisk();
}
