package org.solmerio.engine.persistence.store.tsdb.perf;

/**
 * MBean interface for {@link CompressionPerformanceData}.
 */
public interface CompressionPerformanceDataMBean {

	/** @see CompressionPerformanceData */
	long getBlocksCompressed();

	/** @see CompressionPerformanceData */
	long getBytesBeforeCompression();

	/** @see CompressionPerformanceData */
	long getBytesAfterCompression();

	/** @see CompressionPerformanceData */
	double getAverageInputBlockSize();

	/** @see CompressionPerformanceData */
	double getAverageOutputBlockSize();

	/** @see CompressionPerformanceData */
	double getCompressionRatio();

	/** @see CompressionPerformanceData */
	double getCompressionTimeCpuSeconds();

	/** @see CompressionPerformanceData */
	double getDecompressionTimeCpuSeconds();
}
