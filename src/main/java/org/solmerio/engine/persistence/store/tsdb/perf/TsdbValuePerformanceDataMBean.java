package org.solmerio.engine.persistence.store.tsdb.perf;

/**
 * A management bean that exposes the overall performance metrics of a
 * {@link TsdbValueStore}.
 * <p>
 * For a description see the fields of {@link TsdbValuePerformanceData}.
 * <p>
 * Note that this interface (and the class {@link TsdbValuePerformanceData}) are declared public so that the MBean
 * server can access the information (and so we show nice names and doc strings). This is also why small getters are
 * needed instead of directly accessing the fields in {@link TsdbValuePerformanceData}.
 */
public interface TsdbValuePerformanceDataMBean {

	/** The total number of values preprocessed for storing. */
	long getPreprocessedValues();

	/** The total time in seconds spent for preprocessing the values. */
	double getPreprocessTimeSeconds();

	/** The total number of values that were deduplicated. */
	long getDeduplicatedValues();

	/** The total time in seconds spent for deduplicating the values. */
	double getDeduplicationTime();

	/** The total number of value entries that were stored in a value file or read from disk. */
	long getOverallStoredValues();

	/** The total bytes stored in value files. */
	long getOverallStoredBytes();

	/** The total time in seconds spent for storing values in value files. */
	double getOverallStorageTimeSeconds();

	/** The total number of read hits in the read cache. */
	long getReadCacheHits();

	/** The total number of read misses in the read cache. */
	long getReadCacheMisses();

	/** The hit rate of the read cache from 0 to 1. */
	double getReadCacheHitRate();

	/** The total time in seconds spent for reading from disk. */
	double getOverallDiskReadTimeSeconds();

	/** The total time in seconds spent for writing to disk. */
	double getOverallDiskWriteTimeSeconds();

	/** The number of runs where we scanned the value files for unused values. */
	long getNumberOfScanningRuns();

	/** The overall time spent for scanning value files for unused values. */
	double getOverallScanningTimeSeconds();

	/** The number of runs that we compacted value files. */
	long getNumberOfCompactionRuns();

	/** The overall time spent for compacting value files. */
	double getOverallCompactionTimeSeconds();
}
