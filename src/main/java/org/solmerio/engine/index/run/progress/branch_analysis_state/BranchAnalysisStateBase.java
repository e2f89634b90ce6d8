package org.solmerio.engine.index.run.progress.branch_analysis_state;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgress.ConflictInfo;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * The write progress of one branch: for each store, the commit timestamps at which jobs (assigned to
 * workers) wrote it, with information about the writing job. A job that is to write a store at a
 * commit before a timestamp at which the store was already written conflicts with the analysis done
 * so far, so the branch has to be rolled back. Timestamps of finished commits are compacted to the
 * latest one per store.
 *
 * @param <T>
 *            the information kept for each write
 */
public abstract class BranchAnalysisStateBase<T extends Serializable> implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Store name to the timestamps of its writes with the write information. */
	private final Map<String, TreeMap<Long, T>> writesByStore = new HashMap<>();

	/** Creates the information kept for a write of the given job. */
	protected abstract T createWriteInfo(ScheduledJob job);

	/** Returns the rollback ID of the job of the write, may be null. */
	protected abstract UUID getRollbackId(T writeInfo);

	/** Describes the write for conflict messages. */
	protected abstract String describe(T writeInfo);

	/**
	 * Records that the job is going to write the stores at the given timestamp. Returns whether the
	 * state changed.
	 */
	public boolean updateWrittenStores(long timestamp, Set<String> writeStores, ScheduledJob job) {
		boolean changed = false;
		for (String store : writeStores) {
			T writeInfo = createWriteInfo(job);
			T previous = writesByStore.computeIfAbsent(store, ignored -> new TreeMap<>()).put(timestamp, writeInfo);
			changed |= !Objects.equals(previous, writeInfo);
		}
		return changed;
	}

	/**
	 * Returns the conflict of a job for the given commit that writes the given stores, i.e. the latest
	 * write of one of them after the filter timestamp, unless that write belongs to the same rollback.
	 */
	public Optional<ConflictInfo> getConflictInfo(CommitDescriptor schedulingCommit, Set<String> writeStores,
			boolean isPrivilegedTrigger, UUID rollbackId, long filterTimestamp) {
		long latestConflict = Long.MIN_VALUE;
		String conflictStore = null;
		T conflictWrite = null;
		for (String store : writeStores) {
			TreeMap<Long, T> writes = writesByStore.get(store);
			if (writes == null) {
				continue;
			}
			for (Map.Entry<Long, T> write : writes.tailMap(filterTimestamp, false).entrySet()) {
				if (rollbackId != null && rollbackId.equals(getRollbackId(write.getValue()))) {
					continue;
				}
				if (write.getKey() > latestConflict) {
					latestConflict = write.getKey();
					conflictStore = store;
					conflictWrite = write.getValue();
				}
			}
		}
		if (conflictStore == null) {
			return Optional.empty();
		}
		String details = (isPrivilegedTrigger ? "Privileged job" : "Job") + " for " + schedulingCommit
				+ " writes store " + conflictStore + ", which was already written at " + latestConflict + " ("
				+ describe(conflictWrite) + ")";
		return Optional.of(new ConflictInfo(new CommitDescriptor(schedulingCommit.getBranchName(), latestConflict),
				details, rollbackId));
	}

	/**
	 * Compacts the writes at timestamps that no job needs any more to the latest such write per
	 * store. Returns whether the state changed.
	 */
	public boolean discardUnusedTimestampsAndMarkStoresWritten(Set<Long> usedTimestamps, JobDescriptor job,
			ITrigger trigger, String branchName) {
		boolean changed = false;
		for (TreeMap<Long, T> writes : writesByStore.values()) {
			Long latestUnused = null;
			for (Long timestamp : writes.descendingKeySet()) {
				if (!usedTimestamps.contains(timestamp)) {
					latestUnused = timestamp;
					break;
				}
			}
			if (latestUnused == null) {
				continue;
			}
			NavigableMap<Long, T> olderWrites = writes.headMap(latestUnused, false);
			for (Long timestamp : olderWrites.keySet().toArray(new Long[0])) {
				if (!usedTimestamps.contains(timestamp)) {
					writes.remove(timestamp);
					changed = true;
				}
			}
		}
		return changed;
	}

	/** Forgets all writes after the given timestamp (e.g. after a rollback). Returns whether the state changed. */
	public boolean discardFutureProgress(long timestamp) {
		boolean changed = false;
		for (TreeMap<Long, T> writes : writesByStore.values()) {
			NavigableMap<Long, T> futureWrites = writes.tailMap(timestamp, false);
			if (!futureWrites.isEmpty()) {
				futureWrites.clear();
				changed = true;
			}
		}
		writesByStore.values().removeIf(TreeMap::isEmpty);
		return changed;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		Map<String, Long> latestWrites = new TreeMap<>();
		writesByStore.forEach((store, writes) -> {
			if (!writes.isEmpty()) {
				latestWrites.put(store, writes.lastKey());
			}
		});
		return latestWrites.toString();
	}
}
