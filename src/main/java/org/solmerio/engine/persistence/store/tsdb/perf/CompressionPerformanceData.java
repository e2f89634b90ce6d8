/*
 * Accumulates compression figures for one kind of data, told apart by the prefix given at
 * construction: block count, bytes in and out, and time spent compressing and decompressing.
 * Callers add to the public counters directly; the getters derive averages, a ratio and seconds
 * from them, and write prints them all as text.
 */
package org.solmerio.engine.persistence.store.tsdb.perf;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Performance data for compression
 */
public class CompressionPerformanceData implements CompressionPerformanceDataMBean {

	/** Prefix used for naming in log files etc */
	private final String prefix;

	public final AtomicLong blockCount = new AtomicLong();
	public final AtomicLong inputBytes = new AtomicLong();
	public final AtomicLong outputBytes = new AtomicLong();
	public final AtomicLong compressionNanos = new AtomicLong();
	public final AtomicLong decompressionNanos = new AtomicLong();

	/** Constructor */
	public CompressionPerformanceData(String prefix) {
		this.prefix = prefix;
	}

	public void write(PrintWriter out) {
		// The prefix heads the section so that separate instances written to one log, such as
		// block and value compression, stay distinguishable.
		out.println(prefix + " Compression:");
		out.println("  Blocks compressed: " + getBlocksCompressed());
		out.println("  Bytes before compression: " + getBytesBeforeCompression());
		out.println("  Bytes after compression:  " + getBytesAfterCompression());
		out.println("  Average input block size:  " + getAverageInputBlockSize());
		out.println("  Average output block size: " + getAverageOutputBlockSize());
		out.println("  Compression ratio: " + getCompressionRatio());
		out.println("  Compression time (CPU seconds): " + getCompressionTimeCpuSeconds());
		out.println("  Decompression time (CPU seconds): " + getDecompressionTimeCpuSeconds());
	}

	@Override
	public long getBlocksCompressed() {
		return blockCount.get();
	}

	@Override
	public long getBytesBeforeCompression() {
		return inputBytes.get();
	}

	@Override
	public long getBytesAfterCompression() {
		return outputBytes.get();
	}

	@Override
	public double getAverageInputBlockSize() {
		// Dividing by at least 1 keeps zero blocks from giving NaN: with no blocks the average is
		// 0, and 4096 input bytes over 4 blocks give 1024.0.
		return inputBytes.get() / Math.max(1D, blockCount.get());
	}

	@Override
	public double getAverageOutputBlockSize() {
		return outputBytes.get() / Math.max(1D, blockCount.get());
	}

	@Override
	public double getCompressionRatio() {
		// Output over input bytes, so 1000 bytes compressed to 250 give 0.25; with no input the
		// result is 0.
		return outputBytes.get() / Math.max(1D, inputBytes.get());
	}

	@Override
	public double getCompressionTimeCpuSeconds() {
		return compressionNanos.get() / 1000D / 1000D / 1000D;
	}

	@Override
	public double getDecompressionTimeCpuSeconds() {
		return decompressionNanos.get() / 1000D / 1000D / 1000D;
	}

}
