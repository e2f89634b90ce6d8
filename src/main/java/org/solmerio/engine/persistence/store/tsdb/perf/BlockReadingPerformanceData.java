/*
 * Holds running counters for block reads, a count and total nanoseconds; callers add to them
 * directly and the getters and write only read them.
 */
package org.solmerio.engine.persistence.store.tsdb.perf;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Performance data on block reads.
 */
public class BlockReadingPerformanceData implements BlockReadingPerformanceDataMBean {

	public final AtomicLong blockReads = new AtomicLong();
	public final AtomicLong blockReadNanos = new AtomicLong();

	public void write(PrintWriter out) {
		out.println("Block reading:");
		out.println("  Blocks read: " + getNumberOfBlocksRead());
		out.println("  Block read time (sec): " + getOverallBlockReadTimeSeconds());
	}

	@Override
	public long getNumberOfBlocksRead() {
		return blockReads.get();
	}

	@Override
	public double getOverallBlockReadTimeSeconds() {
		// Three divisions by 1000 turn nanoseconds into seconds, e.g. 2_500_000_000 gives 2.5.
		return blockReadNanos.get() / 1000D / 1000D / 1000D;
	}
}
