package org.solmerio.engine.persistence.store.tsdb.perf;

/**
 * MBean interface for {@link BlockReadingPerformanceData}.
 */
public interface BlockReadingPerformanceDataMBean {

	/** @see BlockReadingPerformanceData */
	long getNumberOfBlocksRead();

	/** @see BlockReadingPerformanceData */
	double getOverallBlockReadTimeSeconds();
}
