/*
 * Counts block writes, block invalidations and invalidations made before the block reached disk in
 * three public counters that callers increment directly; the getters and write only read them and
 * never reset them.
 */
package org.solmerio.engine.persistence.store.tsdb.perf;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicLong;

/** Performance data on block writes and invalidations. */
public class BlockWritingPerformanceData implements BlockWritingPerformanceDataMBean {

	public final AtomicLong blockWrites = new AtomicLong();
	public final AtomicLong blockInvalidations = new AtomicLong();
	public final AtomicLong fastBlockInvalidations = new AtomicLong();

	/**
	 * Each counter is read on its own, so one report may mix values taken at slightly different
	 * moments.
	 */
	public void write(PrintWriter out) {
		out.println("Block writing:");
		out.println("  Blocks written: " + getBlocksWritten());
		out.println("  Blocks invalidated: " + getBlocksInvalidated());
		out.println("  Blocks invalidated before reaching disk: " + getBlocksInvalidatedBeforeReachingDisk());
	}

	@Override
	public long getBlocksWritten() {
		return blockWrites.get();
	}

	@Override
	public long getBlocksInvalidated() {
		return blockInvalidations.get();
	}

	@Override
	public long getBlocksInvalidatedBeforeReachingDisk() {
		return fastBlockInvalidations.get();
	}

}
