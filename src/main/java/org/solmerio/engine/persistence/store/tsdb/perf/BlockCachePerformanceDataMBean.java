package org.solmerio.engine.persistence.store.tsdb.perf;

/**
 * MBean interface for {@link BlockCachePerformanceData}.
 */
public interface BlockCachePerformanceDataMBean {

	/** @see BlockCachePerformanceData */
	long getCacheHits();

	/** @see BlockCachePerformanceData */
	long getCacheMisses();

	/** @see BlockCachePerformanceData */
	double getHitRate();

	/** @see BlockCachePerformanceData */
	double getMaxLockedBlocksRatioSinceLastReporting();

	/** @see BlockCachePerformanceData */
	double getOverallCacheTimeSeconds();

	/** @see BlockCachePerformanceData */
	double getFreeBlockSearchTimeSeconds();
}
