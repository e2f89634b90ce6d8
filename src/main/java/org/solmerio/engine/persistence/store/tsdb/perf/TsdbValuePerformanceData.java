/*
 * Collects value store figures as public counters that callers add to directly: counts and times
 * for preprocessing, deduplication and storage, stored bytes, read cache accesses and misses, disk
 * read and write time, and scanning and compaction runs with their time. The getters only read
 * these counters and derive cache hits, hit rate and seconds from them. write prints each figure
 * as one aligned line, and nothing is ever reset.
 */
package org.solmerio.engine.persistence.store.tsdb.perf;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Performance data for the TSDB value store.
 */
public class TsdbValuePerformanceData implements TsdbValuePerformanceDataMBean {

	/**
	 * The time counters for preprocessing, deduplication and storage carry no unit in their names;
	 * their getters divide by 1e9, so they give seconds when the counters hold nanoseconds.
	 */
	public final AtomicLong preprocessedValues = new AtomicLong();
	public final AtomicLong preprocessTime = new AtomicLong();
	public final AtomicLong deduplicatedValues = new AtomicLong();
	public final AtomicLong deduplicationTime = new AtomicLong();
	public final AtomicLong overallStoredValues = new AtomicLong();
	public final AtomicLong overallValueStorageTime = new AtomicLong();
	public final AtomicLong overallStoredValueBytes = new AtomicLong();

	/** Number of cache accesses */
	public final AtomicLong cacheAccesses = new AtomicLong();

	/** Number of cache misses */
	public final AtomicLong cacheMisses = new AtomicLong();

	/** Nanoseconds spent on reading from disk. */
	public final AtomicLong diskReadNanos = new AtomicLong();

	/** Nanoseconds spent on writing to disk. */
	public final AtomicLong diskWriteNanos = new AtomicLong();

	/** Total number of scanning runs. */
	public final AtomicLong scanningRuns = new AtomicLong();

	/** Nanoseconds spent on scanning. */
	public final AtomicLong scanningNanos = new AtomicLong();

	/** Total number of compaction runs. */
	public final AtomicLong compactionRuns = new AtomicLong();

	/** Nanoseconds spent on compaction. */
	public final AtomicLong compactionNanos = new AtomicLong();

	public void write(PrintWriter out) {
		out.println("Value Store:");
		out.println("  Values passed through preprocessing:        " + getPreprocessedValues());
		out.println("  Time spent in preprocessing:                " + getPreprocessTimeSeconds());
		out.println("  Values passed through deduplication:        " + getDeduplicatedValues());
		// getDeduplicationTime divides by 1e9 like the other time getters, so this value is in the
		// same unit as the preprocessing time above.
		out.println("  Time spent in deduplication:                " + getDeduplicationTime());
		out.println("  Overall stored values:                      " + getOverallStoredValues());
		out.println("  Overall stored bytes:                       " + getOverallStoredBytes());
		out.println("  Time spent in actual storage:               " + getOverallStorageTimeSeconds());
		// Hits, misses and hit rate each read the counters separately, so under concurrent updates
		// they may not add up exactly within one report.
		out.println("  Read cache hits:                            " + getReadCacheHits());
		out.println("  Read cache misses:                          " + getReadCacheMisses());
		out.println("  Read cache hit rate:                        " + getReadCacheHitRate());
		out.println("  Overall time spent reading from disk (sec): " + getOverallDiskReadTimeSeconds());
		out.println("  Overall time spent writing to disk (sec):   " + getOverallDiskWriteTimeSeconds());
		out.println("  Number of scanning runs:                    " + getNumberOfScanningRuns());
		out.println("  Overall time spent on scanning (sec):       " + getOverallScanningTimeSeconds());
		out.println("  Number of compaction runs:                  " + getNumberOfCompactionRuns());
		out.println("  Overall time spent on compaction (sec):     " + getOverallCompactionTimeSeconds());
	}

	@Override
	public long getPreprocessedValues() {
		return preprocessedValues.get();
	}

	@Override
	public double getPreprocessTimeSeconds() {
		return preprocessTime.get() / 1e9;
	}

	@Override
	public long getDeduplicatedValues() {
		return deduplicatedValues.get();
	}

	@Override
	public double getDeduplicationTime() {
		return deduplicationTime.get() / 1e9;
	}

	@Override
	public long getOverallStoredValues() {
		return overallStoredValues.get();
	}

	@Override
	public long getOverallStoredBytes() {
		return overallStoredValueBytes.get();
	}

	@Override
	public double getOverallStorageTimeSeconds() {
		return overallValueStorageTime.get() / 1e9;
	}

	@Override
	public long getReadCacheHits() {
		// Hits are not counted themselves; they are accesses minus misses, so every miss must also
		// be counted as an access.
		return cacheAccesses.get() - cacheMisses.get();
	}

	@Override
	public long getReadCacheMisses() {
		return cacheMisses.get();
	}

	@Override
	public double getReadCacheHitRate() {
		// Divides by at least 1 so an unused cache reports 0 rather than NaN; 200 accesses with 50
		// misses give 150 / 200 = 0.75.
		return (cacheAccesses.get() - cacheMisses.get()) / Math.max(1D, cacheAccesses.get());
	}

	@Override
	public double getOverallDiskReadTimeSeconds() {
		return diskReadNanos.get() / 1e9;
	}

	@Override
	public double getOverallDiskWriteTimeSeconds() {
		return diskWriteNanos.get() / 1e9;
	}

	@Override
	public long getNumberOfScanningRuns() {
		return scanningRuns.get();
	}

	@Override
	public double getOverallScanningTimeSeconds() {
		// Scanning and compaction times are totals over all runs; dividing by the matching run
		// count gives the time per run.
		return scanningNanos.get() / 1e9;
	}

	@Override
	public long getNumberOfCompactionRuns() {
		return compactionRuns.get();
	}

	@Override
	public double getOverallCompactionTimeSeconds() {
		return compactionNanos.get() / 1e9;
	}
}
