package org.solmerio.engine.index.run;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;

/** Log of the rollbacks performed in a project, kept across rollbacks. */
@Index(name = RollbackLogIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = {
		RollbackLogIndex.RollbackLogEntry.class })
public class RollbackLogIndex implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "rollback-log";

	/** The stored entries. */
	private final SerializationBasedValueIndex<RollbackLogEntry> delegate;

	/** Constructor. */
	public RollbackLogIndex(IStore store) {
		this.delegate = new SerializationBasedValueIndex<>(store);
	}

	/** Adds an entry. */
	public void addLogEntry(RollbackLogEntry entry) throws StorageException {
		delegate.setValue(String.format("%019d", entry.getTimestamp()) + ":" + entry.getRollbackId(), entry);
	}

	/** Returns all entries, oldest first. */
	public List<RollbackLogEntry> getAllEntries() throws StorageException {
		return new ArrayList<>(delegate.getAllEntries().getSecondList());
	}

	/** A performed rollback. */
	public static class RollbackLogEntry implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** The rolled back branches. */
		private final Set<String> affectedBranches;

		/** Number of rolled back commit tree nodes by their state. */
		private final CounterSet<ECommitTreeNodeState> rolledBackStateCount;

		/** The earliest timestamp rolled back to. */
		private final long minimalTimestamp;

		/** How long the rollback took, in seconds. */
		private final double executionTimeSeconds;

		/** The ID of the rollback. */
		private final UUID rollbackId;

		/** When the rollback was performed. */
		private final long timestamp = System.currentTimeMillis();

		/** Constructor. */
		public RollbackLogEntry(Set<String> affectedBranches, CounterSet<ECommitTreeNodeState> rolledBackStateCount,
				long minimalTimestamp, double executionTimeSeconds, UUID rollbackId) {
			this.affectedBranches = new TreeSet<>(affectedBranches);
			this.rolledBackStateCount = rolledBackStateCount;
			this.minimalTimestamp = minimalTimestamp;
			this.executionTimeSeconds = executionTimeSeconds;
			this.rollbackId = rollbackId;
		}

		/** @see #timestamp */
		public long getTimestamp() {
			return timestamp;
		}

		/** @see #rollbackId */
		public UUID getRollbackId() {
			return rollbackId;
		}

		/** @see #executionTimeSeconds */
		public double getExecutionTimeSeconds() {
			return executionTimeSeconds;
		}

		/** @see #minimalTimestamp */
		public long getMinimalTimestamp() {
			return minimalTimestamp;
		}

		/** Returns whether only pre-commit branches were rolled back. */
		public boolean isPrecommitRollback() {
			return !affectedBranches.isEmpty() && affectedBranches.stream().allMatch(PreCommitUtils::isPrecommitBranch);
		}

		/** @see #rolledBackStateCount */
		public CounterSet<ECommitTreeNodeState> getRolledBackStateCount() {
			return rolledBackStateCount;
		}

		/** Returns the number of rolled back branches. */
		public int getAffectedBranchCount() {
			return affectedBranches.size();
		}

		/** @see #affectedBranches */
		public Set<String> getAffectedBranches() {
			return affectedBranches;
		}
	}
}
