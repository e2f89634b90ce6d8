package org.solmerio.engine.persistence.store.tsdb.perf;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Performance data on get, put and remove operations.
 */
public class OperationPerformanceData {

	/* package */ final OperationStatistics getStatistics = new OperationStatistics("get");
	/* package */ final OperationStatistics putStatistics = new OperationStatistics("put");
	/* package */ final OperationStatistics removeStatistics = new OperationStatistics("remove");

	/** Report a single get operation. */
	public void reportGet(long overallNanos) {
		getStatistics.report(1, overallNanos);
	}

	/** Report a (batch) get operation.
	 * @param keyCount Number of keys included in the get operation
	 * @param overallNanos overall time
	 */
	public void reportBatchGet(int keyCount, long overallNanos) {
		// keyCount is added to the count, so the averages are per key, not per call. A batch of 10
		// keys taking 5,000,000 ns averages 500 micros.
		getStatistics.report(keyCount, overallNanos);
	}

	/** Report a (batch) put operation.
	 * @param keyCount Number of keys included in the put operation
	 * @param overallNanos overall time
	 */
	public void reportBatchPut(int keyCount, long overallNanos) {
		putStatistics.report(keyCount, overallNanos);
	}

	/** Report a (batch) remove operation.
	 * @param keyCount Number of keys included in the remove operation
	 * @param overallNanos overall time
	 */
	public void reportBatchRemove(int keyCount, long overallNanos) {
		removeStatistics.report(keyCount, overallNanos);
	}

	/** Update all statistics. */
	public void updatePeriodically() {
		// The log writer thread calls this about once per second, so the current averages refer to
		// roughly the last second.
		getStatistics.updatePeriodically();
		putStatistics.updatePeriodically();
		removeStatistics.updatePeriodically();
	}

	public void write(PrintWriter out) {
		out.println("Operations:");
		getStatistics.write(out);
		putStatistics.write(out);
		removeStatistics.write(out);
	}

	/** Statistics on a given operation. */
	public interface OperationStatisticsMBean {

		/** Get total count since startup. */
		long getCount();

		/** Get total time since startup in seconds. */
		double getOverallTimeSeconds();

		/** Get average time per call/key since startup in microseconds. */
		double getOverallAverageTimeMicros();

		/** Get average time per call/key between last two measurements in microseconds. */
		double getCurrentAverageTimeMicros();
	}

	/** Statistics on a given operation. */
	public static final class OperationStatistics implements OperationStatisticsMBean {

		/** Name of this operation. */
		private final String name;

		/** Count data. */
		private final AtomicLong count = new AtomicLong();
		/** Time data. */
		private final AtomicLong nanos = new AtomicLong();

		/** Last measured count value for time average counting. */
		private long lastCount = 0;
		/** Last measured nanos value for time average counting. */
		private long lastNanos = 0;
		/** The current average time. */
		private double currentAverageTimeMicros = 0d;

		private OperationStatistics(String name) {
			this.name = name;
		}

		/**
		 * The two counters are updated independently, so a concurrent reader may see one addition
		 * without the other.
		 */
		public void report(int keyCount, long overallNanos) {
			count.addAndGet(keyCount);
			nanos.addAndGet(overallNanos);
		}

		@Override
		public long getCount() {
			return count.get();
		}

		@Override
		public double getOverallTimeSeconds() {
			return nanos.get() / 1000D / 1000D / 1000D;
		}

		/**
		 * For example, 3,000,000 ns over 3 keys gives 1000 micros.
		 */
		@Override
		public double getOverallAverageTimeMicros() {
			// note: avoid div by 0 through max call
			return (nanos.get() / 1000D) / Math.max(1D, getCount());
		}

		@Override
		public double getCurrentAverageTimeMicros() {
			return currentAverageTimeMicros;
		}

		/** Update statistics if possible. */
		public void updatePeriodically() {
			long currentCount = count.get();
			long currentNanos = nanos.get();
			// Until a sample with nonzero time has been taken, the call only records a baseline,
			// and the current average stays 0.
			if (lastNanos > 0) {
				// For example, 2,000,000 ns and 4 keys since the last update gives 500 micros. An
				// interval with time but no keys divides by 1.
				currentAverageTimeMicros = (currentNanos - lastNanos) / 1000D /
						Math.max(1D, currentCount - lastCount);
			}
			// The baseline advances on every call, so the current average covers only the latest
			// interval.
			lastCount = currentCount;
			lastNanos = currentNanos;
		}

		public void write(PrintWriter out) {
			out.println("  " + name + ":");
			out.println("    count since start:    " + getCount());
			out.println("    sec since start:      " + getOverallTimeSeconds());
			out.println("    avg micros (overall): " + getOverallAverageTimeMicros());
			out.println("    avg micros (current): " + getCurrentAverageTimeMicros());
		}

	}

}
