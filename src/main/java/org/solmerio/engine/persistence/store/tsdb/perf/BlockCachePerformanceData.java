package org.solmerio.engine.persistence.store.tsdb.perf;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Performance data for the block cache, including the time spent in the cache and the time spent searching for free
 * blocks.
 */
public class BlockCachePerformanceData implements BlockCachePerformanceDataMBean {

	/**
	 * Hits are computed as accesses minus misses, so every miss must also be counted in
	 * cacheAccesses. Otherwise hits come out too low, or negative.
	 */
	public final AtomicLong cacheAccesses = new AtomicLong();
	public final AtomicLong cacheMisses = new AtomicLong();
	public final AtomicLong cacheAccessNanos = new AtomicLong();
	public final AtomicLong freeBlockSearchNanos = new AtomicLong();

	/** Maximal fraction of locked blocks since the value was last reported. */
	private double maxLockedBlocksFraction;

	/**
	 * Printing the locked-blocks ratio resets it, so each report covers only the period since it
	 * was last read.
	 */
	public void write(PrintWriter out) {
		out.println("Read cache:");
		out.println("  Hits:     " + getCacheHits());
		out.println("  Misses:   " + getCacheMisses());
		out.println("  Hit rate: " + getHitRate());
		out.println("  Maximal locked blocks ratio since last reporting: " + getMaxLockedBlocksRatioSinceLastReporting());
		out.println("  Overall time spent in the cache (sec): " + getOverallCacheTimeSeconds());
		out.println("  Overall time spent searching for free blocks (sec): " + getFreeBlockSearchTimeSeconds());
	}

	/** Records the given fraction of locked blocks if it exceeds the maximum seen so far.
	 *  @param lockedFraction Fraction of blocks that were locked. */
	public void updateLockedBlocksFraction(double lockedFraction) {
		// The value only ever rises here. It drops back to zero only when
		// getMaxLockedBlocksRatioSinceLastReporting is called.
		if (lockedFraction > maxLockedBlocksFraction) {
			maxLockedBlocksFraction = lockedFraction;
		}
	}

	@Override
	public long getCacheHits() {
		return cacheAccesses.get() - cacheMisses.get();
	}

	@Override
	public long getCacheMisses() {
		return cacheMisses.get();
	}

	@Override
	public double getHitRate() {
		// max call is to avoid 0/0
		return (cacheAccesses.get() - cacheMisses.get()) / Math.max(1D, cacheAccesses.get());
	}

	@Override
	public double getMaxLockedBlocksRatioSinceLastReporting() {
		// Reading resets the maximum to zero. Whichever caller reads first, the log writer or a
		// JMX client, consumes the value.
		double currentValue = maxLockedBlocksFraction;
		maxLockedBlocksFraction = 0;
		return currentValue;
	}

	@Override
	public double getOverallCacheTimeSeconds() {
		// For example, 2,500,000,000 ns gives 2.5 seconds.
		return cacheAccessNanos.get() / 1000D / 1000D / 1000D;
	}

	@Override
	public double getFreeBlockSearchTimeSeconds() {
		return freeBlockSearchNanos.get() / 1000D / 1000D / 1000D;
	}

}
