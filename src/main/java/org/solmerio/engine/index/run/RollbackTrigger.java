package org.solmerio.engine.index.run;

import io.prometheus.client.Summary;

import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.debug.DebugDumperBase;
import org.solmerio.engine.index.debug.DebugDumperRegistry;
import org.solmerio.engine.index.debug.EDebugDumpEvent;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.index.shared.RollbackLogMessage;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Analysis trigger controlling rollback behavior.
 *
 * This trigger can roll back to the state prior to the given commit timestamp.
 * All objects after the time stamp will be deleted.
 *
 */
public class RollbackTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Only this exact branch name in the scheduling commit selects a rollback of all branches.
	 */
	private static final String ALL_BRANCHES = "#all-branches#";

	/**
	 * The quantiles cover a sliding window of one day split into 24 buckets. That gives 86400 / 24
	 * = 3600 seconds per bucket. Each quantile allows an error of 0.005.
	 */
	@SuppressWarnings("null")
	private static final Summary ROLLBACK_SUMMARY = Summary.build()
			.name("executed_rollback_size")
			.help("The size of rollbacks in commits.")
			.labelNames("project")
			.ageBuckets(24)
			.maxAgeSeconds(Duration.ofDays(1).toSeconds())
			.quantile(0.5, 0.005)
			.quantile(0.9, 0.005)
			.quantile(0.95, 0.005)
			.register();

	/**
	 * A commit descriptor that contains the rollback timestamps of the branches
	 * that have been rolled back.
	 */
	@IndexValueClass(containedInBackup = true)
	public static class PostRollbackCommitDescriptor extends CommitDescriptor {

		/** Serial version UID */
		private static final long serialVersionUID = -1;

		/** All branches and their target rollback timestamps */
		private final Map<String, Long> timestampForBranch;

		/** Constructor. */
		public PostRollbackCommitDescriptor(CommitDescriptor outputCommit,
				Map<String, Long> timestampForBranch) {
			super(outputCommit.getBranchName(), outputCommit.getTimestamp());
			// The map passed in is stored as is. Later changes through either reference show up in
			// both.
			this.timestampForBranch = timestampForBranch;
		}

		public Map<String, Long> getTimestampForBranch() {
			return timestampForBranch;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		long start = System.currentTimeMillis();

		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		ProjectStorageSystem projectStorageSystem = indexLayer
				.openProjectStorageSystem(projectId);
		CommitDescriptor schedulingCommit = jobDescriptor
				.getSchedulingCommit();
		// This is checked before any dump or change, since the scheduling commit supplies the
		// branch and the timestamp.
		CCSMAssert.isNotNull(schedulingCommit,
				"May not perform rollback without commit!");
		ProjectInfo projectInfo = indexLayer.openProjectIndex()
				.resolveProject(projectId);

		// This is signaled before anything is changed, so dumpers see the state before the
		// rollback.
		signalPreRollback(projectInfo, schedulingCommit);

		Map<String, Long> timestampForBranch = buildRollbackTimestampForBranchMap(
				schedulingCommit, projectStorageSystem);
		// This must run before performRollback, because it reads the commit trees the rollback
		// removes.
		CounterSet<ECommitTreeNodeState> rolledBackStateCount = determineRolledBackStateCount(
				projectStorageSystem, timestampForBranch);

		LOGGER.info(new RollbackLogMessage(
				"Performing rollback to " + schedulingCommit,
				jobDescriptor.getRollbackId()));
		StoreRollbackUtils.performRollback(projectStorageSystem,
				timestampForBranch, jobDescriptor.getRollbackId());

		setOutputCommit(buildOutputCommit(schedulingCommit, timestampForBranch));
		// This must run after performRollback: only branches with no commit left in the index are
		// set to live, using their rollback timestamp.
		updateBranchAnalysisStateIndex(projectId, timestampForBranch);

		// This is signaled after the store and the branch states have been updated. The dumper
		// prints the final cutoff for each branch.
		signalPostRollback(projectInfo, timestampForBranch);

		// Elapsed time is given in seconds. Example: 2500 ms becomes 2.5.
		logRollbackInfo(projectStorageSystem, timestampForBranch,
				(System.currentTimeMillis() - start) / 1000.0,
				rolledBackStateCount, jobDescriptor.getRollbackId());

		// Only rolled-back nodes in state PROCESSED count toward the rollback size.
		ROLLBACK_SUMMARY.labels(projectInfo.getPrimaryPublicId().projectId)
				.observe(rolledBackStateCount
						.getValue(ECommitTreeNodeState.PROCESSED));
		// We provide the (primary public) project ID as a value here.
	}

	/**
	 * Adds a {@link RollbackLogIndex.RollbackLogEntry} containing logging
	 * information about the rollback to the {@link RollbackLogIndex}.
	 */
	private static void logRollbackInfo(ProjectStorageSystem projectStorage,
			Map<String, Long> timestampForBranch, double executionTime,
			CounterSet<ECommitTreeNodeState> rolledBackStateCount,
			UUID rollbackId) throws StorageException {

		// If the map is empty there is no minimum, so the current time is logged as the rollback
		// timestamp.
		long minimalTimestamp = timestampForBranch.values().stream()
				.mapToLong(x -> x).min().orElse(System.currentTimeMillis());
		RollbackLogIndex.RollbackLogEntry logEntry = new RollbackLogIndex.RollbackLogEntry(
				timestampForBranch.keySet(), rolledBackStateCount,
				minimalTimestamp, executionTime, rollbackId);
		projectStorage
				.openProjectIndex(RollbackLogIndex.class, null)
				.addLogEntry(logEntry);
	}

	/**
	 * Determines the number of rolled back commit trees by node state (based on
	 * the information in {@link CommitTree#getAllNodes()}).
	 */
	private static CounterSet<ECommitTreeNodeState> determineRolledBackStateCount(
			ProjectStorageSystem projectStorage,
			Map<String, Long> timestampForBranch) throws StorageException {
		CounterSet<ECommitTreeNodeState> rolledBackStateCount = new CounterSet<>();
		IndexUtils.listCommitTrees(projectStorage).forEach(
				(storeName, commitTree) -> commitTree.getAllNodes()
						.forEach(n -> {
							// Nodes on branches not in the map get Long.MAX_VALUE, and nodes
							// without an adjusted timestamp get 0, so neither is ever counted.
							if (timestampForBranch.getOrDefault(
									n.getBranchName(), Long.MAX_VALUE) < n
											.getAdjustedTimestamp()
											.orElse(0L)) {
								rolledBackStateCount.inc(n.getState());
							}
						}));
		return rolledBackStateCount;
	}

	/** Signals the {@link EDebugDumpEvent#PRE_ROLLBACK} event. */
	private void signalPreRollback(ProjectInfo projectInfo,
			CommitDescriptor schedulingCommit) {
		DebugDumperBase inputCommitDumper = new DebugDumperBase(
				"input-commit", true) {
			@Override
			public void dump(IndexLayer indexLayer, InternalProjectId projectId,
					PrintWriter writer) {
				dumpSchedulingCommit(schedulingCommit, writer);
			}
		};

		DebugDumperRegistry.getInstance().signalEvent(
				EDebugDumpEvent.PRE_ROLLBACK, projectInfo, indexLayer,
				inputCommitDumper);
	}

	/** Dumps an input commit and its scheduling hints. */
	private static void dumpSchedulingCommit(CommitDescriptor schedulingCommit,
			PrintWriter writer) {
		writer.println(schedulingCommit);

		// Only rich descriptors carry scheduling hints. For any other descriptor, only the commit
		// itself is printed.
		if (schedulingCommit instanceof RichCommitDescriptor) {
			RichCommitDescriptor richCommitDescriptor = (RichCommitDescriptor) schedulingCommit;
			for (CommitDescriptor hint : richCommitDescriptor
					.getSchedulingHints()) {
				writer.println("hint: " + hint);
			}
		}
	}

	/** Signals the {@link EDebugDumpEvent#POST_ROLLBACK} event. */
	private void signalPostRollback(ProjectInfo projectInfo,
			Map<String, Long> timestampForBranch) {
		DebugDumperBase timestampForBranchDumper = new DebugDumperBase(
				"rollback-map", true) {
			@Override
			public void dump(IndexLayer indexLayer,
					InternalProjectId projectId, PrintWriter writer) {
				timestampForBranch.forEach(
						(key, value) -> writer.println(key + " -> " + value));
			}
		};
		DebugDumperRegistry.getInstance().signalEvent(
				EDebugDumpEvent.POST_ROLLBACK, projectInfo, indexLayer,
				timestampForBranchDumper);
	}

	/** Update the analysis state index for the rolled back branches. */
	private void updateBranchAnalysisStateIndex(
			InternalProjectId internalProjectId,
			Map<String, Long> timestampForBranch) throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = indexLayer
				.openCommitDescriptorIndex(internalProjectId);
		for (Map.Entry<String, Long> branchAndTimestamp : timestampForBranch
				.entrySet()) {
			String branch = branchAndTimestamp.getKey();

			Optional<ParentedCommitDescriptor> latestCommitForBranch = commitDescriptorIndex
					.getLatestCommitForBranch(branch);
			// Branches that still have a commit keep their current analysis state.
			if (latestCommitForBranch.isEmpty()) {
				indexLayer.openBranchAnalysisStateIndex(internalProjectId)
						.setBranchToLive(branch, branchAndTimestamp.getValue());
			}
		}
	}

	/** Builds the output commit descriptor if needed. */
	private static CommitDescriptor buildOutputCommit(
			CommitDescriptor schedulingCommit,
			Map<String, Long> timestampForBranch) {
		// If no branch was rolled back, the trigger produces no output commit.
		if (timestampForBranch.isEmpty()) {
			return null;
		}

		return new PostRollbackCommitDescriptor(schedulingCommit,
				timestampForBranch);
	}

	/**
	 * Builds a map of all branches to their respective timestamp, up to which
	 * the branch will be rolled back. There are two interesting cases that may
	 * occur:
	 *
	 * <ol>
	 * <li>Rollback to pre-commit branch. Implemented as a Rollback only on the
	 * pre-commit branch.</li>
	 * <li>Rollback request on the all-branches pseudo branch. Implemented as a
	 * rollback on all branches.</li>
	 * </ol>
	 *
	 * The background for the rules below are the following cases and their
	 * consistency constraints
	 *
	 * <ol>
	 * <li>File <code>a</code> is added on branch <code>A</code> at time
	 * <code>t</code> and with the analysis at <code>t+10</code> and on branch
	 * <code>B</code> at <code>t+5</code>.
	 * <ul>
	 * <li>If <code>a</code> on branch <code>A</code> is rolled back but not
	 * on <code>B</code> then <code>a</code> should still be there (as it was
	 * part of another branch before)</li>
	 * </ul>
	 * </li>
	 * <li>File <code>a</code> is added on branch <code>A</code> at time
	 * <code>t</code>
	 * <ul>
	 * <li>File <code>a</code> gets merged in branch <code>B</code> at time
	 * <code>t2</code>
	 * <ul>
	 * <li>If <code>t2</code> is rolled back then <code>a</code> on
	 * <code>B</code> should be deleted iff <code>a</code> on <code>A</code> is
	 * delete (<code>t</code> would need to be rolled back as well)</li>
	 * </ul>
	 * </li>
	 * <li>File <code>a</code> gets merged into <code>B</code> at time
	 * <code>t2</code>
	 * <ul>
	 * <li>If <code>a</code> on <code>B</code> is rolled back then
	 * <code>a</code> on <code>A</code> should not be deleted (but still has to
	 * have the latest version of
	 * <code>a</code>)</li>
	 * </ul>
	 * </li>
	 * </ul>
	 * </li>
	 * </ol>
	 *
	 * This means that the following constraints need to hold:
	 *
	 * <ul>
	 * <li>Identify the timestamp <code>s</code> up to which the branch should
	 * be rolled back. Initially, all commits on all branches with an adjusted
	 * timestamp <code>t</code> and <code>t>s</code> should be deleted.</li>
	 * <li>While a commit (at timestamp <code>t</code> on branch
	 * <code>b</code>) that is not deleted itself has a parent that is to be
	 * deleted, the rollback timestamp for the branch <code>b</code> is
	 * adapted to just before <code>t</code>. This is repeated until a point
	 * where all parents are "compatible" with the commit in question.</li>
	 * </ul>
	 *
	 * (We use the adjusted timestamps because otherwise we could end up in
	 * scenarios like this, where there can be an infinite loop: assume commits
	 * <code>a1-a3</code> on branch <code>a</code> and <code>b1-b3</code> on
	 * branch <code>b</code>. Said commits have the following parentage:
	 * <code>a2, b2 --> a3, b3</code>. This means that both commit trees will
	 * jump over each other, always looking at the other's original timestamp
	 * and thereby adjusting the rollback timestamp even undoing previous
	 * adaptions.
	 */
	public static Map<String, Long> buildRollbackTimestampForBranchMap(
			CommitDescriptor schedulingCommit,
			ProjectStorageSystem projectStorageSystem) throws StorageException {

		// A pre-commit branch rolls back only itself. It returns early without loading any commits
		// or running the consistency step. The singleton map can't be modified.
		if (PreCommitUtils.isPrecommitBranch(schedulingCommit.getBranchName())) {
			return Collections.singletonMap(schedulingCommit.getBranchName(),
					schedulingCommit.getTimestamp());
		}

		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		List<ParentedCommitDescriptor> allCommits = commitDescriptorIndex
				.getAllCommits();

		// Commits from the trees may duplicate ones from the index. A duplicate only means the
		// same check runs twice in each pass.
		allCommits.addAll(extractCommitsFromCommitTrees(projectStorageSystem));

		Map<String, Long> timestampForBranch = prepareTimestampByBranchName(
				schedulingCommit, allCommits);

		ensureRollbackConsistency(timestampForBranch, allCommits);

		return timestampForBranch;
	}

	/**
	 * Extracts the commits of all nodes with an adjusted timestamp from the
	 * stored commit trees.
	 *
	 * The extracted commits might include commits that are not referenced from
	 * the {@link CommitDescriptorIndex}.
	 */
	private static List<ParentedCommitDescriptor> extractCommitsFromCommitTrees(
			ProjectStorageSystem projectStorage) throws StorageException {
		List<ParentedCommitDescriptor> allCommits = new ArrayList<>();
		IndexUtils.listCommitTrees(projectStorage).forEach(
				(storeName, commitTree) -> commitTree.getAllNodes().forEach(n -> {
					// Only nodes with an adjusted timestamp become commits here. Their parents
					// still go through getAdjustedCommitDescriptor, which falls back to the
					// original timestamp.
					if (n.getAdjustedTimestamp().isPresent()) {
						LOGGER.debug(
								"Trying to create a parented commit descriptor for node: {}",
								n.toString());
						// The node and its parents both use adjusted timestamps where available,
						// so parent checks compare like with like.
						ParentedCommitDescriptor commit = new ParentedCommitDescriptor(
								getAdjustedCommitDescriptor(n),
								CollectionUtils.map(n.getParents(),
										RollbackTrigger::getAdjustedCommitDescriptor));
						allCommits.add(
								commit);
					}
				}));

		return allCommits;
	}

	/**
	 * Gets a {@link CommitDescriptor} following the rules of rollback. If the
	 * node has an adjusted timestamp, this timestamp is used, the (original)
	 * timestamp otherwise.
	 */
	private static CommitDescriptor getAdjustedCommitDescriptor(
			CommitTreeNode node) {
		// This uses the adjusted descriptor when there is one. Otherwise it builds a descriptor
		// from the revision's branch and the original timestamp.
		if (node.getAdjustedTimestamp().isPresent()) {
			return node.getAdjustedCommitDescriptor();
		}

		return new CommitDescriptor(node.getRevision().getBranchName(),
				node.getOriginalTimestamp());
	}

	/**
	 * Prepares a map associating the branch names with the respective
	 * timestamps for rollback.
	 */
	private static Map<String, Long> prepareTimestampByBranchName(
			CommitDescriptor schedulingCommit,
			List<ParentedCommitDescriptor> allCommits) {
		Map<String, Long> timestampForBranch = new HashMap<>();

		// For the pseudo branch, every branch that appears in any commit gets the same cutoff.
		if (ALL_BRANCHES.equals(schedulingCommit.getBranchName())) {
			allCommits.stream().map(CommitDescriptor::getBranchName).distinct()
					.forEach(branchName -> timestampForBranch.put(branchName,
							schedulingCommit.getTimestamp()));
		} else {
			// A RollbackRequestedCommitDescriptor adds no entry of its own, so the map may hold
			// only hint branches, or nothing at all.
			if (!(schedulingCommit instanceof RollbackRequestedCommitDescriptor)) {
				// unless we were scheduling a named rollback request (which
				// has no specific commit), we need to put the commit
				timestampForBranch.put(schedulingCommit.getBranchName(),
						schedulingCommit.getTimestamp());
			}

			// We also need to add all the branches from hints, keeping the
			// earliest timestamp per branch
			if (schedulingCommit instanceof RichCommitDescriptor) {
				RichCommitDescriptor richCommitDescriptor = (RichCommitDescriptor) schedulingCommit;
				for (CommitDescriptor commit : richCommitDescriptor
						.getSchedulingHints()) {
					// Hints can only lower a branch's cutoff. Example: the scheduling commit is on
					// b at 300 and there are hints b at 200 and b at 150, so b ends at 150.
					timestampForBranch.merge(commit.getBranchName(),
							commit.getTimestamp(), Math::min);
				}
			}
		}
		return timestampForBranch;
	}

	/**
	 * Given a list of commits and an existing Map of rollback timestamps by
	 * branch, makes sure that there is both a consistent parent structure and
	 * available commit trees to the timestamp (see
	 * {@link #buildRollbackTimestampForBranchMap} for more explanation).
	 */
	private static void ensureRollbackConsistency(
			Map<String, Long> timestampForBranch,
			List<ParentedCommitDescriptor> allCommits) {
		// The loop runs until a whole pass changes nothing. It always ends: each change lowers the
		// branch cutoff to just below a commit that was kept, so that commit now counts as deleted
		// and can't trigger again, and the commit list is finite. Sorting fixes the order in which
		// each pass visits the commits.
		allCommits.sort(CommitDescriptor::compareTo);
		boolean changed = true;
		while (changed) {
			changed = false;
			for (ParentedCommitDescriptor commit : allCommits) {
				if (shouldBeDeleted(commit, timestampForBranch)) {
					// no need for further investigation when the commit will be
					// deleted anyway
					continue;
				}

				if (shouldAnyBeDeleted(commit.getParentCommits(),
						timestampForBranch)) {
					// Some of the parents are scheduled for deletion.
					// This means that the branch that this commit is on should
					// be rolled back to just before the commit
					changed = true;
					// Using t - 1 with the strict "greater than" in shouldBeDeleted removes the
					// commit at t and keeps everything up to t - 1. Example: a kept commit at 500
					// on branch b has a deleted parent, so b's cutoff becomes 499, or stays lower
					// if it already was. A branch not yet in the map is added here.
					timestampForBranch.merge(commit.getBranchName(),
							commit.getTimestamp() - 1, Math::min);
				}
			}
		}
		// once a state is reached, where no commits induce further changes
		// to the requested timestamp map a consistent rollback has been
		// identified and we can stop here
	}

	private static boolean shouldAnyBeDeleted(
			Collection<CommitDescriptor> commits,
			Map<String, Long> timestampForBranch) {
		for (CommitDescriptor commit : commits) {
			// A single parent that will be deleted is enough to force the child's branch back.
			if (shouldBeDeleted(commit, timestampForBranch)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * By default, we want rollback to happen before the vast majority of other
	 * operations.
	 */
	@Override
	public int getExecutionOrderIndex() {
		return -2;
	}

	/**
	 * After perform a rollback, all pending futures should be cancelled, since
	 * they refer to the state before the rollback.
	 */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.DISCARD_PENDING_FUTURE_JOBS;
	}

	/**
	 * Rollbacks run in isolation from the rest of the system.
	 */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.ROLLBACK_ISOLATED;
	}

	/** Rollback is expensive. */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	/** Returns whether the given commit should be deleted. */
	public static boolean shouldBeDeleted(CommitDescriptor commit,
			Map<String, Long> timestampByBranch) {
		Long cutofTimestamp = timestampByBranch.get(commit.getBranchName());
		// A branch missing from the map is never rolled back. A commit exactly at the cutoff is
		// kept; only strictly later commits are deleted.
		return cutofTimestamp != null
				&& commit.getTimestamp() > cutofTimestamp;
	}

}
