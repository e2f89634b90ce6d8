/*
 * Tracks segment writes with a count and two separate nanosecond totals, for assembly and for disk
 * write, and reports the totals in seconds and per-segment averages in milliseconds.
 */
package org.solmerio.engine.persistence.store.tsdb.perf;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Performance data for segment writes.
 */
public class SegmentWritingPerformanceData implements SegmentWritingPerformanceDataMBean {

	public final AtomicLong segmentWrites = new AtomicLong();
	public final AtomicLong segmentAssemblyNanos = new AtomicLong();
	public final AtomicLong segmentWriteNanos = new AtomicLong();

	public void write(PrintWriter out) {
		out.println("Segment writing:");
		out.println("  Segments written: " + getSegmentsWritten());
		out.println("  Segment assembly time (sec): " + getSegmentAssemblyTimeSeconds());
		out.println("  Average segment assembly time (millis): " + getAverageSegmentAssemblyTimeMillis());
		out.println("  Segment disk write time (sec): " + getSegmentDiskWriteTimeSeconds());
		out.println("  Average segment disk write time (millis): " + getAverageSegmentDiskWriteTimeMillis());
	}

	@Override
	public long getSegmentsWritten() {
		return segmentWrites.get();
	}

	@Override
	public double getSegmentAssemblyTimeSeconds() {
		return segmentAssemblyNanos.get() / 1000D / 1000D / 1000D;
	}

	@Override
	public double getAverageSegmentAssemblyTimeMillis() {
		// Two divisions by 1000 give milliseconds, then the total is spread over the segment
		// count, floored at 1 so that no writes yield 0 instead of NaN; 30_000_000 nanos over 3
		// segments give 10.0 ms.
		return segmentAssemblyNanos.get() / 1000D / 1000D / Math.max(1D, segmentWrites.get());
	}

	@Override
	public double getSegmentDiskWriteTimeSeconds() {
		return segmentWriteNanos.get() / 1000D / 1000D / 1000D;
	}

	@Override
	public double getAverageSegmentDiskWriteTimeMillis() {
		// Uses the same segment count as the assembly average, so both averages are per written
		// segment.
		return segmentWriteNanos.get() / 1000D / 1000D / Math.max(1D, segmentWrites.get());
	}
}
