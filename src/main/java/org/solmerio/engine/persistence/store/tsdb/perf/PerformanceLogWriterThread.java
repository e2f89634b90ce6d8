package org.solmerio.engine.persistence.store.tsdb.perf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.util.JmxMBeanExposer;
import org.solmerio.lib.commons.concurrent.ThreadUtils;

/**
 * Thread to write performance log entries. Once started, the thread keeps running until {@link #closeAndStop()} is
 * invoked. Note that the thread must be stopped to ensure that the final logs are written to stable storage.
 * <p>
 * This implementation writes the LOG file in a human-readable form.
 */
public final class PerformanceLogWriterThread extends Thread {

	/** Interval in which performance data is recomputed. */
	private static final int PERFORMANCE_DATA_UPDATE_INTERVAL_SECONDS = 1;

	/** Reporting interval, configurable via system property. */
	private static final int REPORTING_INTERVAL_SECONDS = Integer.getInteger("com.melnevo.tsdb.reporting-interval-seconds", 600);

	/** Read block cache data. */
	private final BlockCachePerformanceData blockCachePerformanceData = new BlockCachePerformanceData();

	/** Block read data. */
	private final BlockReadingPerformanceData blockReadingPerformanceData = new BlockReadingPerformanceData();

	/** Block writing data. */
	private final BlockWritingPerformanceData blockWritingPerformanceData = new BlockWritingPerformanceData();

	/** Segment writing data. */
	private final SegmentWritingPerformanceData segmentWritingPerformanceData = new SegmentWritingPerformanceData();

	/** Compression data on block level. */
	private final CompressionPerformanceData blockCompressionPerformanceData = new CompressionPerformanceData("Block");

	/** Compression data on value level. */
	private final CompressionPerformanceData valueCompressionPerformanceData = new CompressionPerformanceData("Value");

	/** Value store data. */
	private final TsdbValuePerformanceData valuePerformanceData = new TsdbValuePerformanceData();

	/** Operation performance data. */
	private final OperationPerformanceData operationPerformanceData = new OperationPerformanceData();

	/** Flag to indicate if the thread is still running. */
	private boolean running = true;

	/** The log file writer. */
	private final PrintWriter out;

	/** Start timestamp of the current log file write block. */
	private long start;

	/**
	 * Opens the performance log, writes the initial entry and starts the thread.
	 *
	 * @param location
	 * 			Directory where the TSDB LOG file is written to.
	 */
	public PerformanceLogWriterThread(File location) throws StorageException {
		// FileOutputStream without the append flag truncates any existing LOG file in the
		// location.
		try {
			// Auto-flush is off, so text reaches the file only at the explicit flush calls: the
			// initial entry, each report and closeAndStop.
			out = new PrintWriter(
					new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(location, "LOG")), StandardCharsets.UTF_8)),
					false);
		} catch (FileNotFoundException e) {
			throw new StorageException("Could not open log file for appending: " + e.getMessage(), e);
		}
		// The initial entry is written before start(), so it never races with the thread's
		// reports.
		writeInitialData();
		// As a daemon, the thread does not keep the JVM alive. The final report is therefore
		// written only if closeAndStop is called.
		this.setDaemon(true);
		this.setName("TSDB Performance Log Writer");

		// The thread starts from the constructor, so every field must already be assigned at this
		// point.
		start();
	}

	/** Exposes all performance log metrics via JMX beans using the provided exposer. */
	public void exposeJmxMetrics(JmxMBeanExposer mBeanExposer) throws StorageException {
		// JMX clients and the LOG file read the same objects. A JMX read of the locked-blocks
		// ratio therefore resets it for the log too.
		mBeanExposer.registerMBean(blockCachePerformanceData);
		mBeanExposer.registerMBean(blockReadingPerformanceData);
		mBeanExposer.registerMBean(blockWritingPerformanceData);
		mBeanExposer.registerMBean(segmentWritingPerformanceData);
		mBeanExposer.registerMBean(blockCompressionPerformanceData, "Block");
		mBeanExposer.registerMBean(valuePerformanceData);
		mBeanExposer.registerMBean(valueCompressionPerformanceData, "Value");
		mBeanExposer.registerMBean(operationPerformanceData.getStatistics, "Get");
		mBeanExposer.registerMBean(operationPerformanceData.putStatistics, "Put");
		mBeanExposer.registerMBean(operationPerformanceData.removeStatistics, "Remove");
	}

	@Override
	public void run() {
		// Each pass of the outer loop covers one reporting interval: 600 seconds unless the system
		// property sets another value.
		while (running) {
			start = System.currentTimeMillis();
			// The elapsed time is checked only after each one-second sleep, so an interval may
			// overrun by up to about one second.
			while (running && (System.currentTimeMillis() - start)
					/ 1000D < REPORTING_INTERVAL_SECONDS) {
				ThreadUtils.sleep(PERFORMANCE_DATA_UPDATE_INTERVAL_SECONDS * 1000L);
				updatePerformanceDataPeriodically();
			}

			// Once stopped, the thread skips this report because closeAndStop writes the final one
			// itself.
			synchronized (this) {
				if (running) {
					writeLogDataAndFlush((System.currentTimeMillis() - start) / 1000D);
				}
			}
		}
	}

	private void writeInitialData() {
		writeDate();
		out.println("Perf log initialized");
		out.println();
		out.flush();
	}

	/** Write the current date. */
	private void writeDate() {
		out.println("At " + new Date());
	}

	/** Write log data. Note that data is NOT reset after writing. */
	private void writeLogDataAndFlush(double secondsPassed) {
		writeDate();
		out.println("New data after " + (secondsPassed) + " seconds");

		// Only the locked-blocks ratio is reset by writing; all other figures stay totals since
		// startup.
		blockCachePerformanceData.write(out);
		blockReadingPerformanceData.write(out);
		blockWritingPerformanceData.write(out);
		segmentWritingPerformanceData.write(out);
		blockCompressionPerformanceData.write(out);
		valuePerformanceData.write(out);
		valueCompressionPerformanceData.write(out);
		operationPerformanceData.write(out);

		out.println();
		out.flush();
	}

	/** Update performance data that needs to be recomputed periodically. */
	private void updatePerformanceDataPeriodically() {
		// Only the per-operation current averages depend on a periodic sample; all other figures
		// are computed when read.
		operationPerformanceData.updatePeriodically();
	}

	/**
	 * Stop the log writing thread and ensure that the final data is written to stable storage. The log file is
	 * closed.
	 */
	public synchronized void closeAndStop() {
		// The flag is cleared and the thread interrupted before the final write, so the loop ends
		// instead of writing its own report.
		running = false;
		this.interrupt();
		// secondsPassed is measured from the start of the current interval, while the figures are
		// totals since startup.
		writeLogDataAndFlush((System.currentTimeMillis() - start) / 1000D);
		out.close();
	}

	public BlockCachePerformanceData getBlockCachePerformanceData() {
		return blockCachePerformanceData;
	}

	public OperationPerformanceData getOperationPerformanceData() {
		return operationPerformanceData;
	}

	public BlockReadingPerformanceData getBlockReadingPerformanceData() {
		return blockReadingPerformanceData;
	}

	public SegmentWritingPerformanceData getSegmentWritingPerformanceData() {
		return segmentWritingPerformanceData;
	}

	public BlockWritingPerformanceData getBlockWritingPerformanceData() {
		return blockWritingPerformanceData;
	}

	public CompressionPerformanceData getBlockCompressionPerformanceData() {
		return blockCompressionPerformanceData;
	}

	public CompressionPerformanceData getValueCompressionPerformanceData() {
		return valueCompressionPerformanceData;
	}

	public TsdbValuePerformanceData getValuePerformanceData() {
		return valuePerformanceData;
	}

}
