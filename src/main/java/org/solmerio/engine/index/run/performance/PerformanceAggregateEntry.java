package org.solmerio.engine.index.run.performance;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler.EStoreOperation;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;

/**
 * Sums, minima and maxima of the {@link PerformanceDetailEntry performance data} of all executions
 * of a trigger in an analysis state.
 */
public class PerformanceAggregateEntry implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The analysis state. */
	private final EAnalysisState state;

	/** The trigger name. */
	private final String trigger;

	/** Number of aggregated executions. */
	private long executionCount = 0;

	/** Durations in milliseconds. */
	private final LongRange durationMillis = new LongRange();

	/** Storage calls. */
	private final LongRange storageCalls = new LongRange();

	/** Storage time in milliseconds. */
	private final LongRange storageTimeMillis = new LongRange();

	/** Memory in bytes. */
	private final LongRange maxMemoryBytes = new LongRange();

	/** Section times in milliseconds by section. */
	private final Map<String, LongRange> sectionTimeMillis = new LinkedHashMap<>();

	/** Storage statistics of the latest execution that had them, by store and operation. */
	private Map<String, Map<EStoreOperation, StoreOperationStatistics>> storageOperationStatistics;

	/** Constructor for an empty aggregate. */
	public PerformanceAggregateEntry(EAnalysisState state, String trigger) {
		this.state = state;
		this.trigger = trigger;
	}

	/** Adds the given execution. */
	public void add(PerformanceDetailEntry entry) {
		executionCount++;
		durationMillis.add(entry.getDurationMillis());
		storageCalls.add(entry.getStorageCalls());
		storageTimeMillis.add(entry.getStorageTimeMillis());
		maxMemoryBytes.add(entry.getMaxMemoryBytes());
		entry.getSectionTimeMillis()
				.forEach((section, millis) -> sectionTimeMillis.computeIfAbsent(section, key -> new LongRange()).add(millis));
		if (entry.getStoreOperationStatisticsByStore() != null) {
			storageOperationStatistics = new HashMap<>(entry.getStoreOperationStatisticsByStore());
		}
	}

	/** @see #state */
	public EAnalysisState getState() {
		return state;
	}

	/** @see #trigger */
	public String getTrigger() {
		return trigger;
	}

	/** @see #executionCount */
	public long getExecutionCount() {
		return executionCount;
	}

	/** @see #durationMillis */
	public LongRange getDurationMillis() {
		return durationMillis;
	}

	/** @see #storageCalls */
	public LongRange getStorageCalls() {
		return storageCalls;
	}

	/** @see #storageTimeMillis */
	public LongRange getStorageTimeMillis() {
		return storageTimeMillis;
	}

	/** @see #maxMemoryBytes */
	public LongRange getMaxMemoryBytes() {
		return maxMemoryBytes;
	}

	/** @see #sectionTimeMillis */
	public Map<String, LongRange> getSectionTimeMillis() {
		return sectionTimeMillis;
	}

	/** @see #storageOperationStatistics */
	public Map<String, Map<EStoreOperation, StoreOperationStatistics>> getStorageOperationStatistics() {
		return storageOperationStatistics;
	}

	/** Sum, minimum and maximum of a series of values. */
	public static class LongRange implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** The sum. */
		private long sum = 0;

		/** The minimum (0 while empty). */
		private long min = 0;

		/** The maximum (0 while empty). */
		private long max = 0;

		/** Whether a value was added. */
		private boolean empty = true;

		/** Adds a value. */
		public void add(long value) {
			sum += value;
			min = empty ? value : Math.min(min, value);
			max = empty ? value : Math.max(max, value);
			empty = false;
		}

		/** @see #sum */
		public long getSum() {
			return sum;
		}

		/** @see #min */
		public long getMin() {
			return min;
		}

		/** @see #max */
		public long getMax() {
			return max;
		}
	}
}
