package org.solmerio.engine.index.run.performance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the indexes holding performance data: the details of single executions, their
 * aggregates per analysis state and trigger, and the times the analysis state changed.
 */
public abstract class PerformanceIndexBase {

	/** Name of the performance indexes. */
	public static final String INDEX_NAME = "performance";

	/** Key prefix of detail entries. */
	private static final String DETAIL_PREFIX = "detail:";

	/** Key prefix of aggregate entries. */
	private static final String AGGREGATE_PREFIX = "aggregate:";

	/** Key prefix of state change timestamps. */
	private static final String STATE_CHANGE_PREFIX = "state:";

	/** Makes keys of details unique within this process. */
	private static final AtomicLong DETAIL_COUNTER = new AtomicLong();

	/** The stored values. */
	private final SerializationBasedValueIndex<Serializable> delegate;

	/** Constructor. */
	protected PerformanceIndexBase(IStore store) {
		this.delegate = new SerializationBasedValueIndex<>(store);
	}

	/** Stores the details of an execution. */
	public void addDetailEntry(PerformanceDetailEntry entry) throws StorageException {
		delegate.setValue(DETAIL_PREFIX + String.format("%019d", entry.getStartTime()) + ":"
				+ DETAIL_COUNTER.incrementAndGet(), entry);
	}

	/** Adds the execution to the aggregate of its analysis state and trigger. */
	public synchronized void updateAggregate(PerformanceDetailEntry entry) throws StorageException {
		String key = AGGREGATE_PREFIX + entry.getState() + ":" + entry.getTrigger();
		PerformanceAggregateEntry aggregate = (PerformanceAggregateEntry) delegate.getValue(key);
		if (aggregate == null) {
			aggregate = new PerformanceAggregateEntry(entry.getState(), entry.getTrigger());
		}
		aggregate.add(entry);
		delegate.setValue(key, aggregate);
	}

	/** Records that the analysis state changed to the given one now. */
	public void setStateChange(EAnalysisState state) throws StorageException {
		delegate.setValue(STATE_CHANGE_PREFIX + state.name(), System.currentTimeMillis());
	}

	/** Returns all details, oldest first. */
	public List<PerformanceDetailEntry> getAllDetails() throws StorageException {
		return getValues(DETAIL_PREFIX, PerformanceDetailEntry.class);
	}

	/** Returns all aggregates. */
	public List<PerformanceAggregateEntry> getAllAggregates() throws StorageException {
		return getValues(AGGREGATE_PREFIX, PerformanceAggregateEntry.class);
	}

	/** Returns the latest time each analysis state was entered. */
	public Map<EAnalysisState, Long> getStateChangeTimestamps() throws StorageException {
		Map<EAnalysisState, Long> result = new EnumMap<>(EAnalysisState.class);
		PairList<String, Serializable> entries = delegate.getEntriesStartingWith(STATE_CHANGE_PREFIX);
		for (int i = 0; i < entries.size(); i++) {
			result.put(EAnalysisState.valueOf(entries.getFirst(i).substring(STATE_CHANGE_PREFIX.length())),
					(Long) entries.getSecond(i));
		}
		return result;
	}

	/** Returns the values with keys of the given prefix. */
	private <T> List<T> getValues(String prefix, Class<T> valueClass) throws StorageException {
		List<T> result = new ArrayList<>();
		for (Serializable value : delegate.getEntriesStartingWith(prefix).getSecondList()) {
			result.add(valueClass.cast(value));
		}
		return result;
	}
}
