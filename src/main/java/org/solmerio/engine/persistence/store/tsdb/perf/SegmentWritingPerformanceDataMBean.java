package org.solmerio.engine.persistence.store.tsdb.perf;

/**
 * MBean interface for {@link SegmentWritingPerformanceData}.
 */
public interface SegmentWritingPerformanceDataMBean {

	/** @see SegmentWritingPerformanceData */
	long getSegmentsWritten();

	/** @see SegmentWritingPerformanceData */
	double getSegmentAssemblyTimeSeconds();

	/** @see SegmentWritingPerformanceData */
	double getAverageSegmentAssemblyTimeMillis();

	/** @see SegmentWritingPerformanceData */
	double getSegmentDiskWriteTimeSeconds();

	/** @see SegmentWritingPerformanceData */
	double getAverageSegmentDiskWriteTimeMillis();
}
