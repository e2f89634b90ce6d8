package org.solmerio.engine.persistence.store.tsdb.perf;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Class for exposing and tracking performance statistics for the big value store.
 * This class implements {@link BigValuePerformanceDataMBean}, so that its getters
 * can be exposed using JMX.
 */
public class BigValuePerformanceData implements BigValuePerformanceDataMBean {

	/** Overall stored value count. */
	public final AtomicLong overallStoredValues = new AtomicLong();

	/** Overall removed value count. */
	public final AtomicLong overallRemovedValues = new AtomicLong();

	/** Overall stored value bytes (not compressed). */
	public final AtomicLong overallStoredValueBytes = new AtomicLong();

	/** Overall removed value bytes (not compressed). */
	public final AtomicLong overallRemovedValueBytes = new AtomicLong();

	/** Number of cache accesses. */
	public final AtomicLong cacheAccesses = new AtomicLong();

	/** Number of cache misses. */
	public final AtomicLong cacheMisses = new AtomicLong();

	/** Number of direct reads (without concurrent cache creation). */
	public final AtomicLong directReads = new AtomicLong();

	/** Time spend for disk reading. */
	public final AtomicLong diskReadNanos = new AtomicLong();

	/** Time spent for disk writing. */
	public final AtomicLong diskWriteNanos = new AtomicLong();

	/** Number of compaction runs. */
	public final AtomicLong compactionRuns = new AtomicLong();

	/** Time spent on compacting. */
	public final AtomicLong compactionNanos = new AtomicLong();

	/** Writes all performance data to the print writer. */
	public void write(PrintWriter writer) {
		// Each line reads the counters afresh, so the printed figures need not be consistent with
		// each other while the store is in use.
		writer.println("Big values:");
		writer.println("  Overall stored:         " + getOverallStoredValues());
		writer.println("  Currently stored:       " + getCurrentlyStoredValues());
		writer.println("  Overall stored bytes:   " + getOverallStoredBytes());
		writer.println("  Currently stored bytes: " + getCurrentlyStoredBytes());
		writer.println("  Read cache hits:        " + getReadCacheHits());
		writer.println("  Read cache misses:      " + getReadCacheMisses());
		writer.println("  Read cache hit rate:    " + getReadCacheHitRate());
		writer.println("  Uncached reads:         " + getUncachedReads());
		writer.println("  Overall time spent reading from disk (sec): " + getOverallDiskReadTimeSeconds());
		writer.println("  Overall time spent writing to disk (sec):   " + getOverallDiskWriteTimeSeconds());
		writer.println("  Number of compaction runs:                  " + getNumberOfCompactionRuns());
		writer.println("  Overall time spent on compaction (sec):     " + getOverallCompactionTimeSeconds());
	}

	/** {@inheritDoc} */
	@Override
	public long getOverallStoredValues() {
		return overallStoredValues.get();
	}

	/** {@inheritDoc} */
	@Override
	public long getCurrentlyStoredValues() {
		// The two counters are read one after the other, not as one snapshot, so concurrent
		// updates can make this briefly disagree with the stored and removed totals.
		return overallStoredValues.get() - overallRemovedValues.get();
	}

	/** {@inheritDoc} */
	@Override
	public long getOverallStoredBytes() {
		return overallStoredValueBytes.get();
	}

	/** {@inheritDoc} */
	@Override
	public long getCurrentlyStoredBytes() {
		return overallStoredValueBytes.get() - overallRemovedValueBytes.get();
	}

	/** {@inheritDoc} */
	@Override
	public long getReadCacheHits() {
		// Hits are derived rather than counted: 100 accesses with 10 misses give 90 hits.
		return cacheAccesses.get() - cacheMisses.get();
	}

	/** {@inheritDoc} */
	@Override
	public long getReadCacheMisses() {
		return cacheMisses.get();
	}

	/** {@inheritDoc} */
	@Override
	public double getReadCacheHitRate() {
		// Math.max(1.0, ...) turns the division into floating point and avoids dividing by zero.
		// With no accesses the rate is 0.0, and 90 hits out of 100 accesses give 0.9.
		return (cacheAccesses.get() - cacheMisses.get()) / Math.max(1.0, cacheAccesses.get());
	}

	/** {@inheritDoc} */
	@Override
	public long getUncachedReads() {
		return directReads.get();
	}

	/** {@inheritDoc} */
	@Override
	public double getOverallDiskReadTimeSeconds() {
		// Dividing by double literals keeps fractions, so 2,500,000,000 ns gives 2.5 s rather than
		// 2.
		return diskReadNanos.get() / 1000.0 / 1000.0 / 1000.0;
	}

	/** {@inheritDoc} */
	@Override
	public double getOverallDiskWriteTimeSeconds() {
		return diskWriteNanos.get() / 1000.0 / 1000.0 / 1000.0;
	}

	/** {@inheritDoc} */
	@Override
	public long getNumberOfCompactionRuns() {
		return compactionRuns.get();
	}

	/** {@inheritDoc} */
	@Override
	public double getOverallCompactionTimeSeconds() {
		return compactionNanos.get() / 1000.0 / 1000.0 / 1000.0;
	}
}
