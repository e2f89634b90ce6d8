package org.solmerio.engine.persistence.store.tsdb.perf;

/**
 * Managed bean definition for {@link BigValuePerformanceData}, exposed using JMX.
 */
public interface BigValuePerformanceDataMBean {

	/** Overall number of stored values. */
	long getOverallStoredValues();

	/** Number of values currently stored. */
	long getCurrentlyStoredValues();

	/** Overall number of stored bytes (uncompressed). */
	long getOverallStoredBytes();

	/** Number of bytes currently stored (uncompressed). */
	long getCurrentlyStoredBytes();

	/** Overall number of read cache hits. */
	long getReadCacheHits();

	/** Overall number of read cache misses. */
	long getReadCacheMisses();

	/** Overall read cache hit rate. */
	double getReadCacheHitRate();

	/** Number of direct reads from disk without caching. */
	long getUncachedReads();

	/** Overall time spent reading from disk, in seconds. */
	double getOverallDiskReadTimeSeconds();

	/** Overall time spent writing to disk, in seconds. */
	double getOverallDiskWriteTimeSeconds();

	/** Number of compaction runs. */
	long getNumberOfCompactionRuns();

	/** Overall time spent on compacting, in seconds. */
	double getOverallCompactionTimeSeconds();

}
