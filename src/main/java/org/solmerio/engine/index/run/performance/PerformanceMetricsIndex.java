package org.solmerio.engine.index.run.performance;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Global index of the performance trend of the instance (see {@link PerformanceMetricsEntry}). */
@Index(name = PerformanceMetricsIndex.INDEX_NAME, valueClasses = { PerformanceMetricsEntry.class })
public class PerformanceMetricsIndex implements IGlobalIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "performance-metrics";

	/** The stored entries by zero-padded timestamp. */
	private final SerializationBasedValueIndex<PerformanceMetricsEntry> delegate;

	/** Constructor. */
	public PerformanceMetricsIndex(IStore store) {
		this.delegate = new SerializationBasedValueIndex<>(store);
	}

	/** Returns the entries from the given time on, oldest first. */
	public List<PerformanceMetricsEntry> getMetricsTrend(long startTime) throws StorageException {
		List<PerformanceMetricsEntry> trend = new ArrayList<>();
		PairList<String, PerformanceMetricsEntry> entries = delegate.getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			if (entries.getSecond(i).getTimestamp() >= startTime) {
				trend.add(entries.getSecond(i));
			}
		}
		return trend;
	}

	/** Stores the entry; entries of several processes at the same time are kept apart by the process ID. */
	public void addEntry(PerformanceMetricsEntry entry, String processId) throws StorageException {
		delegate.setValue(String.format("%019d", entry.getTimestamp()) + ":" + processId, entry);
	}

	/** Counts the revisions completed by the scheduler of this process. */
	public static class CompletedRevisionSupport {

		/** Revisions completed since the counter was last taken. */
		private final AtomicLong completedRevisions = new AtomicLong();

		/** Counts a completed revision. */
		public void reportCompletedRevision() {
			completedRevisions.incrementAndGet();
		}

		/** Returns the number of revisions completed since the previous call and resets it. */
		public long takeCompletedRevisions() {
			return completedRevisions.getAndSet(0);
		}
	}
}
