package org.solmerio.engine.index.run.progress;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;

/** Index to save {@link AnalysisState} for each branches. */
@Index(name = BranchAnalysisStateIndex.INDEX_NAME, valueClasses = AnalysisState.class)
public class BranchAnalysisStateIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the index. */
	public static final String INDEX_NAME = "branch-analysis-state-index";

	/** Special branch name for the index of the earliest rollback timestamps per branch. */
	private static final String EARLIEST_ROLLBACK_BY_BRANCH = "###earliest-rollback-by-branch###";
	/**
	 * Rollback and state update share this lock, so their read-modify-write of the shared
	 * earliest-rollback map cannot interleave.
	 */
	private static final String UPDATE_STATE_LOCK_NAME = "update-state";

	/** Constructor. */
	public BranchAnalysisStateIndex(IStore store) {
		super(store);
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		runLocked(UPDATE_STATE_LOCK_NAME, () -> {
			// Only branches named in the rollback are loaded. Branches without a stored state are
			// skipped, because the loop runs over loaded states only.
			BranchesAnalysisState branchesAnalysisState = getBranchesAnalysisState(timestampByBranch.keySet());

			HashMap<String, Long> earliestRollbacksByBranch = branchesAnalysisState.earliestRollbackByBranch;
			Map<String, AnalysisState> rollbackStatesByBranch = new HashMap<>();

			branchesAnalysisState.analysisStateByBranch.forEach((branch, currentState) -> performRollbackOnBranch(
					timestampByBranch, earliestRollbacksByBranch, rollbackStatesByBranch, branch, currentState,
					rollbackId));

			setAnalysisStates(rollbackStatesByBranch, earliestRollbacksByBranch);
		});
	}

	/** Performs a rollback on a single branch. */
	private static void performRollbackOnBranch(Map<String, Long> timestampByBranch,
			HashMap<String, Long> earliestRollbacksByBranch, Map<String, AnalysisState> rollbackStatesByBranch,
			String branch, AnalysisState currentBranchState, UUID rollbackId) {

		long rollbackToTimestamp = timestampByBranch.get(branch);
		// Long.MAX_VALUE stands for "no pending rollback", so the skip check below never fires for
		// such branches.
		long existingRollbackTimestamp = earliestRollbacksByBranch.getOrDefault(branch, Long.MAX_VALUE);

		// Skip if there is an existing rollback that will catch this one later. Otherwise the first rollback
		// would be aborted once the second starts.
		if (existingRollbackTimestamp < rollbackToTimestamp) {
			return;
		}

		long currentBranchStateTimestamp = currentBranchState.getTimestamp();
		// For example, a state at 50 with a rollback to 100 means the branch has nothing after the
		// target to redo.
		if (currentBranchStateTimestamp < rollbackToTimestamp) {
			// We store ongoing rollback in the earliest rollback map, to ensure they are not interrupted
			if (currentBranchState.getState() == EAnalysisState.ROLLBACK_ANALYSIS) {
				earliestRollbacksByBranch.put(branch, currentBranchStateTimestamp);
			}
			// Skip if the current state is before the rollback timestamp
			return;
		}

		rollbackStatesByBranch.put(branch, new AnalysisState(rollbackToTimestamp,
				EAnalysisState.getAnalysisStateAfterRollback(currentBranchState.getState()), rollbackId));
		// The rollback target becomes the earliest pending rollback for the branch, which later
		// rollbacks compare against.
		earliestRollbacksByBranch.put(branch, rollbackToTimestamp);
	}

	/** Get analysis state for given branch. */
	public @Nullable AnalysisState getAnalysisState(String branch) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(branch));
	}

	/** Obtain all BranchesAnalysisState. */
	private BranchesAnalysisState getBranchesAnalysisState(Set<String> branches) throws StorageException {
		// The special key is appended last. The loop below stops one short, and the last value is
		// read separately. This relies on getWithStrings returning values in key order.
		List<String> keys = new ArrayList<>(branches);
		keys.add(EARLIEST_ROLLBACK_BY_BRANCH);
		List<byte[]> serializedAnalysisStates = store.getWithStrings(keys);
		Map<String, AnalysisState> analysisStatesByBranch = new HashMap<>();

		for (int i = 0; i < keys.size() - 1; i++) {
			AnalysisState analysisState = StorageUtils.deserialize(serializedAnalysisStates.get(i));
			if (analysisState != null) {
				analysisStatesByBranch.put(keys.get(i), analysisState);
			}
		}

		// Note: The special branch key is excluded from this loop
		HashMap<String, Long> earliestRollbackByBranch = StorageUtils
				.deserialize(serializedAnalysisStates.get(serializedAnalysisStates.size() - 1));

		// When nothing has been stored yet, the result holds an empty map, so callers can modify
		// it without a null check.
		return new BranchesAnalysisState(analysisStatesByBranch,
				Optional.ofNullable(earliestRollbackByBranch).orElse(new HashMap<>()));
	}

	/**
	 * Update all branches' analysis state based on what finished, is unfinished, and pre-announced.
	 */
	public void updateBranchAnalysisStates(Set<String> branchesToUpdate, List<CommitDescriptor> finishedCommits,
			Set<CommitDescriptor> unfinishedCommits, List<CommitDescriptor> firstPreAnnouncedCommits,
			ScheduledJob completedJob)
			throws StorageException {
		// Filter out unrelated branches
		unfinishedCommits = CollectionUtils
				.filterToSet(unfinishedCommits, commit -> branchesToUpdate.contains(commit.getBranchName()));
		firstPreAnnouncedCommits = CollectionUtils
				.filter(firstPreAnnouncedCommits, commit -> branchesToUpdate.contains(commit.getBranchName()));

		Map<String, CommitDescriptor> earliestUnfinishedTimestampsByBranch = getEarliestUnfinishedTimestampsByBranch(
				unfinishedCommits, firstPreAnnouncedCommits);
		// These maps are computed from the arguments only, so they can be built outside the lock.
		// finishedCommits is not filtered by branchesToUpdate.
		Map<String, CommitDescriptor> oldestFinishedCommitByBranch = getOldestCommitByBranch(finishedCommits);
		runLocked(UPDATE_STATE_LOCK_NAME, () -> {

			// The stored states are read inside the lock, so the comparison and write below see a
			// consistent snapshot.
			BranchesAnalysisState branchesAnalysisState = getBranchesAnalysisState(branchesToUpdate);
			Map<String, AnalysisState> newStates = collectNewStates(
					completedJob,
					earliestUnfinishedTimestampsByBranch,
					oldestFinishedCommitByBranch,
					branchesAnalysisState);

			// Filter out states that have not been updated
			newStates.entrySet().removeIf(entry -> Objects.equals(
					branchesAnalysisState.analysisStateByBranch.get(entry.getKey()),
					entry.getValue()));

			// Branches whose new state is not a rollback state no longer keep an earliest rollback timestamp
			newStates.forEach((branchName, analysisState) -> {
				if (analysisState.getState() != EAnalysisState.ROLLBACK_ANALYSIS) {
					branchesAnalysisState.earliestRollbackByBranch.remove(branchName);
				}
			});

			setAnalysisStates(newStates, branchesAnalysisState.earliestRollbackByBranch);
		});
	}

	private Map<String, AnalysisState> collectNewStates(
			ScheduledJob completedJob,
			Map<String, CommitDescriptor> earliestUnfinishedTimestampsByBranch,
			Map<String, CommitDescriptor> oldestFinishedCommitByBranch,
			BranchesAnalysisState branchesAnalysisState) throws StorageException {
		Map<String, AnalysisState> newStates = new HashMap<>();

		// Obtaining a previous version of branchesAnalysisState to avoid special case handling for
		// missing latest ancestors. Otherwise, updating the ancestor state would influence the states of
		// children commits. Since the set below is larger than the one above, we have to do another
		// getBranchesAnalysisState
		BranchesAnalysisState oldBranchesAnalysisState = getBranchesAnalysisState(Sets.union(
				oldestFinishedCommitByBranch.keySet(), earliestUnfinishedTimestampsByBranch.keySet()));

		// The completed job's rollback ID takes precedence. Otherwise the branch keeps the
		// rollback ID it already had.
		Optional<UUID> jobRollbackId = Optional.ofNullable(completedJob.getJob().getRollbackId());

		for (Map.Entry<String, CommitDescriptor> entry : oldestFinishedCommitByBranch.entrySet()) {
			CommitDescriptor commitDescriptor = entry.getValue();
			UUID rollbackId = jobRollbackId.orElse(
					findExistingRollbackId(oldBranchesAnalysisState, entry.getKey()).orElse(null));

			// A branch that still has unfinished or pre-announced commits stays in an intermediate
			// state, stamped with its oldest finished commit.
			if (earliestUnfinishedTimestampsByBranch.containsKey(commitDescriptor.getBranchName())) {
				EAnalysisState nextAnalysisState = getNextAnalysisState(branchesAnalysisState, commitDescriptor);
				if (nextAnalysisState == null) {
					LOGGER.error("Analysis state for branch " + commitDescriptor.getBranchName() + " is null. " +
							"Should never happen, as we don't expect updates on pre-announcements.");
				} else {
					newStates.put(entry.getKey(), new AnalysisState(commitDescriptor.getTimestamp(),
							nextAnalysisState, rollbackId));
				}
			} else {
				// Jobs from the rollback trigger never move a branch to live here. The branch
				// keeps its stored state.
				if (completedJob.getJob().getTriggerName().equals(RollbackTrigger.class.getName())) {
					// Skip setting live analysis if the completed job was triggered by the rollback trigger
				} else {
					// If there are no pending commits, we can simply set it to live
					newStates.put(entry.getKey(), new AnalysisState(commitDescriptor.getTimestamp(),
							EAnalysisState.LIVE_ANALYSIS, rollbackId));
				}
			}
		}

		for (Map.Entry<String, CommitDescriptor> entry : earliestUnfinishedTimestampsByBranch.entrySet()) {
			// This applies only to branches with pending work, no finished commit in this job and
			// no stored state.
			if (!oldestFinishedCommitByBranch.containsKey(entry.getKey())
					&& !branchesAnalysisState.analysisStateByBranch.containsKey(entry.getKey())) {
				// add the start point for a branch, if this is the first commmit analyzed.
				UUID rollbackId = jobRollbackId.orElse(
						findExistingRollbackId(oldBranchesAnalysisState, entry.getKey()).orElse(null));
				EAnalysisState nextAnalysisState = getNextAnalysisState(branchesAnalysisState, entry.getValue());
				if (nextAnalysisState == null) {
					continue;
				}
				// Timestamp 0 lies before any rollback target. A later rollback to 100 then leaves
				// this branch untouched, because 0 < 100.
				newStates.put(entry.getKey(), new AnalysisState(0L, nextAnalysisState, rollbackId));
			}
		}
		return newStates;
	}

	private static Optional<UUID> findExistingRollbackId(BranchesAnalysisState oldBranchesAnalysisState,
			String branchName) {
		return Optional.ofNullable(oldBranchesAnalysisState.analysisStateByBranch.get(branchName))
				.map(AnalysisState::getRollbackId);
	}

	private static Map<String, CommitDescriptor> getOldestCommitByBranch(List<CommitDescriptor> finishedCommits) {
		Map<String, CommitDescriptor> result = new HashMap<>();

		for (CommitDescriptor commit : finishedCommits) {
			// The existing value is the first merge argument. On equal timestamps the commit that
			// appears later in the list wins.
			result.merge(commit.getBranchName(), commit, (commit1, commit2) -> {
				if (commit1.getTimestamp() < commit2.getTimestamp()) {
					return commit1;
				} else {
					return commit2;
				}
			});
		}
		return result;
	}

	/**
	 * Get the next {@link EAnalysisState} given the previous state of the branch or of its parent. Returns null
	 * only if there is no state for the branch and the commit has no parent info.
	 */
	private @Nullable EAnalysisState getNextAnalysisState(BranchesAnalysisState branchesAnalysisState,
			CommitDescriptor commitDescriptor) throws StorageException {
		EAnalysisState oldState;
		AnalysisState previousState = branchesAnalysisState.analysisStateByBranch.get(commitDescriptor.getBranchName());

		// Resulting mapping: rollback stays rollback; live or catch-up becomes catch-up; initial
		// or history becomes history; a start commit without a branch state becomes initial.
		if (previousState != null) {
			// use the existing state of the branch to update, if there is one
			oldState = previousState.getState();
		} else if (commitDescriptor instanceof ParentedCommitDescriptor) {
			// otherwise, retrieve it from an ancestor, if there is any
			if (((ParentedCommitDescriptor) commitDescriptor).isStartCommit()) {
				return EAnalysisState.INITIAL_ANALYSIS;
			} else {
				oldState = getParentsState(branchesAnalysisState, (ParentedCommitDescriptor) commitDescriptor);
			}
		} else {
			// if we don't have a state and don't know the base, return null
			return null;
		}

		return switch (oldState) {
		case ROLLBACK_ANALYSIS -> EAnalysisState.ROLLBACK_ANALYSIS;
		case LIVE_ANALYSIS, CATCHUP_LIVE_ANALYSIS -> EAnalysisState.CATCHUP_LIVE_ANALYSIS;
		default -> EAnalysisState.HISTORY_ANALYSIS;
		};
	}

	/** Returns the state of the first parent's branch, or {@link EAnalysisState#INITIAL_ANALYSIS} if it has none. */
	private @NonNull EAnalysisState getParentsState(BranchesAnalysisState branchesAnalysisState,
			ParentedCommitDescriptor parentCommit) throws StorageException {
		// Only the first parent is considered. It is looked up in the loaded snapshot first, then
		// in the store.
		AnalysisState potentialParentState = branchesAnalysisState.analysisStateByBranch
				.get(parentCommit.getFirstParentCommit().getBranchName());
		if (potentialParentState != null) {
			return potentialParentState.getState();
		}

		potentialParentState = getAnalysisState(parentCommit.getFirstParentCommit().getBranchName());
		if (potentialParentState != null) {
			return potentialParentState.getState();
		}
		return EAnalysisState.INITIAL_ANALYSIS;
	}

	private static void updateWithMinimumTimestamp(
			Map<String, CommitDescriptor> earliestUnfinishedCommitTimestampByBranch,
			CommitDescriptor commit) {
		earliestUnfinishedCommitTimestampByBranch.compute(commit.getBranchName(), (key, value) -> {
			if (value == null) {
				return commit;
			}
			// Order is given by CommitDescriptor.compareTo, not by timestamp alone. On ties the
			// commit already in the map is kept.
			if (commit.compareTo(value) < 0) {
				return commit;
			}
			return value;
		});
	}

	/** Get earliest unfinished commit timestamp for each branch, either from a previous job or during pre-analysis. */
	private static Map<String, CommitDescriptor> getEarliestUnfinishedTimestampsByBranch(
			Set<CommitDescriptor> unfinishedCommits, List<CommitDescriptor> preAnnouncedCommits) {
		Map<String, CommitDescriptor> earliestUnfinishedCommitTimestampByBranch = new HashMap<>();
		unfinishedCommits.forEach(commit -> updateWithMinimumTimestamp(
				earliestUnfinishedCommitTimestampByBranch, commit));
		// Pre-announced commits count as unfinished, so the earliest of either kind wins per
		// branch.
		preAnnouncedCommits.forEach(commit -> updateWithMinimumTimestamp(
				earliestUnfinishedCommitTimestampByBranch, commit));
		return earliestUnfinishedCommitTimestampByBranch;
	}

	/**
	 * Stores the given analysis states per branch together with the earliest rollback timestamps.
	 */
	private void setAnalysisStates(
			Map<String, AnalysisState> newStates,
			HashMap<String, Long> earliestRollbackByBranch) throws StorageException {

		PairList<String, byte[]> updatedData = new PairList<>();

		for (Map.Entry<String, AnalysisState> entry : newStates.entrySet()) {
			updatedData.add(entry.getKey(), StorageUtils.serialize(entry.getValue()));
		}

		// The earliest-rollback map is always rewritten in the same batch as the states, even when
		// no branch state changed.
		updatedData.add(EARLIEST_ROLLBACK_BY_BRANCH, StorageUtils.serialize(earliestRollbackByBranch));
		store.putWithStrings(updatedData);
	}

	/**
	 * Set analysis state for given event. WARNING: This method is not thread-safe, is only meant to be used in tests!
	 */
	@VisibleForTesting // Not thread-safe, is only used by tests
	public void setAnalysisStateForTesting(CommitDescriptor commit, EAnalysisState analysisState)
			throws StorageException {
		// This call takes no lock and leaves the earliest-rollback map unchanged.
		store.putWithString(commit.getBranchName(),
				StorageUtils.serialize(new AnalysisState(commit.getTimestamp(), analysisState,
						UUID.fromString("00000000-1111-2222-3333-444444444444"))));
	}

	/**
	 * Convenience method that directly sets the branch to live.
	 */
	public void setBranchToLive(String branch, long timestamp) throws StorageException {
		// This call takes no lock, sets no rollback ID and does not clear the branch's
		// earliest-rollback entry.
		store.putWithString(branch, StorageUtils.serialize(
				new AnalysisState(timestamp, EAnalysisState.LIVE_ANALYSIS, null)));
	}

	/** Runs the action while holding the store lock of the given name. */
	private void runLocked(String lockName, RunnableWithException<StorageException> action) throws StorageException {
		Lock lock = store.obtainLock(lockName);
		lock.lock();
		try {
			action.run();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * analysisStateByBranch holds only branches that have a stored state.
	 */
	private record BranchesAnalysisState(Map<String, @Nullable AnalysisState> analysisStateByBranch,
			HashMap<String, Long> earliestRollbackByBranch) {
		// Keys are branch names and values are the analysis state of these branch
		// Note that a missing branch or mapped value of null are equivalent
		// This case is only relevant when we're analyzing a branch for the first time
	}

}
