package org.solmerio.engine.index.run.progress;

import io.prometheus.client.Histogram;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitChildrenIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.index.run.progress.branch_analysis_state.BranchAnalysisState;
import org.solmerio.engine.index.run.progress.branch_analysis_state.BranchAnalysisStateBase;
import org.solmerio.engine.index.run.progress.branch_analysis_state.BranchAnalysisStateWithDebugInfo;
import org.solmerio.engine.index.run.scheduling.AssignedJobs;
import org.solmerio.engine.index.run.scheduling.JobQueue;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.collections.DurableCounterSet;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;

/** The current progress of the analysis of a project. */
public class ProjectAnalysisProgress {
	/** The current state of the analysis. */
	private EAnalysisState analysisState;

	/** All commits which have been used as scheduling commit of finished jobs. */
	private final DurableCounterSet<CommitDescriptor> workDone;

	/**
	 * All commits which have been used as scheduling commit of running or scheduled jobs.
	 */
	private final DurableCounterSet<CommitDescriptor> workOpen;

	/**
	 * All scheduling commits that are not counted by {@link #workDone} or {@link #workOpen}. These are
	 * scheduling commits of finished jobs of periodic triggers.
	 */
	private final Set<CommitDescriptor> openCostIgnoredCommits;

	/**
	 * Per-branch scheduling state keyed by branch name, loaded once at construction. An entry is
	 * written back only when a mutating call on it reports a change.
	 */
	private final Map<String, BranchAnalysisStateBase<?>> branchAnalysisStates;

	private final PerformanceIndexBase performanceIndex;

	private final AnalysisProgressIndexBase progressIndex;
	/**
	 * Stays null unless Prometheus is enabled and the project is not the maintenance project;
	 * completion reporting then returns early.
	 */
	private @Nullable RepositoryLogIndex repositoryLogIndex;

	/**
	 * Built and registered once per class load, even when Prometheus is disabled. Registering a
	 * second collector with the same name would fail.
	 */
	private static final Histogram ANALYSIS_PERFORMANCE_HISTOGRAM = createHistogram();
	private @Nullable ProjectStorageSystem projectStorageSystem;
	private @Nullable String projectName;
	private static final Logger LOGGER = LogManager.getLogger();
	private static final String PROMETHEUS_ENABLEMENT_VARIABLE = "TS_PROMETHEUS_ENABLED";
	/**
	 * Read once at class load. Any value other than "true" (case-insensitive), including an unset
	 * variable, disables reporting.
	 */
	private static final boolean PROMETHEUS_ENABLED = Boolean.parseBoolean(System.getenv(PROMETHEUS_ENABLEMENT_VARIABLE));

	/** Constructor. */
	public ProjectAnalysisProgress(PerformanceIndexBase performanceIndex,
								   AnalysisProgressIndexBase progressIndex) throws StorageException {
		// Passing null for projectId and indexLayer works only while Prometheus is disabled,
		// because the Prometheus setup dereferences both.
		this(performanceIndex, progressIndex, null, null);
	}

	public ProjectAnalysisProgress(PerformanceIndexBase performanceIndex,
								   AnalysisProgressIndexBase progressIndex,
								   InternalProjectId projectId,
								   IndexLayer indexLayer) throws StorageException {
		// Sets only Prometheus fields, so it may run before the final fields are assigned.
		initializeFieldsForPrometheus(projectId, indexLayer);
		this.performanceIndex = performanceIndex;
		this.progressIndex = progressIndex;
		this.analysisState = progressIndex.getAnalysisState();
		// setAnalysisState only records forward transitions, so a restart in INITIAL_ANALYSIS must
		// record the state change itself.
		if (analysisState == EAnalysisState.INITIAL_ANALYSIS) {
			performanceIndex.setStateChange(EAnalysisState.INITIAL_ANALYSIS);
		}
		// These names identify the persisted sets. Renaming one silently starts from empty and
		// loses stored progress.
		this.openCostIgnoredCommits = progressIndex.createLocalDurableSet("openCostIgnoredCommits");
		this.workDone = progressIndex.createLocalDurableCounterSet("workDone");
		this.workOpen = progressIndex.createLocalDurableCounterSet("workOpen");
		this.branchAnalysisStates = progressIndex.loadAllBranchAnalysisStates();
	}

	private void initializeFieldsForPrometheus(
			InternalProjectId projectId, IndexLayer indexLayer
	) throws StorageException {
		if (!PROMETHEUS_ENABLED) {
			return;
		}
		// The maintenance project has no repository log or storage system to open.
		if (!projectId.projectId.equals("##maintenance##")) {
			this.repositoryLogIndex = indexLayer.openProjectIndex(projectId, RepositoryLogIndex.class, null);
			this.projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		}
		projectName = indexLayer.resolveToPrimaryPublicProjectId(projectId).projectId;
	}

	private static Histogram createHistogram() {
		Histogram.Builder commitAnalysisTime = Histogram.build(
				"melnevo_commit_analysis_time",
				"Time it takes to analyze a commit, from the first time it was discovered by Melnevo to the last trigger execution."
		);
		commitAnalysisTime.labelNames("project", "type", "analysis_state");
		commitAnalysisTime.withExemplars();
		// Bucket bounds are in milliseconds, from 10 s = 10000 up to 8 h = 28800000. Longer
		// observations land only in the +Inf bucket.
		commitAnalysisTime.buckets(durationToMillis(
				Duration.ofSeconds(10),
				Duration.ofSeconds(30),
				Duration.ofMinutes(1),
				Duration.ofMinutes(5),
				Duration.ofMinutes(10),
				Duration.ofMinutes(30),
				Duration.ofHours(1),
				Duration.ofHours(2),
				Duration.ofHours(4),
				Duration.ofHours(8)
		));
		return commitAnalysisTime.register();
	}

	private static double[] durationToMillis(Duration... durations) {
		return Arrays.stream(durations).mapToDouble(Duration::toMillis).toArray();
	}

	/** Returns the current analysis state of the project. */
	public EAnalysisState getAnalysisState() {
		return analysisState;
	}

	/** Sets the analysis state for the project. */
	public void setAnalysisState(EAnalysisState analysisState) throws StorageException {
		// Compares enum ordinals, so the declaration order of EAnalysisState defines "forward". A
		// backward move is persisted but not recorded in the performance index.
		if (analysisState.ordinal() > this.analysisState.ordinal()) {
			performanceIndex.setStateChange(analysisState);
		}
		if (this.analysisState != analysisState) {
			this.analysisState = analysisState;
			progressIndex.setAnalysisState(analysisState);
		}
	}

	/**
	 * Updates the current progress for the given completed job and discards timestamps that are no longer needed.
	 */
	public void updateProgressForCompletedJob(JobDescriptor job, ITrigger trigger, JobQueue jobQueue,
											  AssignedJobs assignedJobs) throws StorageException {
		CommitDescriptor schedulingCommit = job.getSchedulingCommit();
		// Cost-ignored commits are kept only so updateOpenAndDoneWork can report them finished.
		// They never contribute cost.
		if (isJobIgnoredForCost(job, trigger)) {
			if (schedulingCommit != null) {
				openCostIgnoredCommits.add(schedulingCommit);
			}
		} else {
			// The decrement must equal the increment made in updateProgress for this job. For
			// example, overall cost 10 and own cost 3 give open -10 and done +3.
			workDone.inc(schedulingCommit, trigger.getExpectedCost().getCost());
			workOpen.inc(schedulingCommit, -trigger.getExpectedOverallCost());
		}
		// Runs for cost-ignored jobs too, since the job queue shrinks either way.
		discardUnusedTimestampsForCompletedJob(job, trigger, jobQueue, assignedJobs);
	}

	/**
	 * Discard timestamps that are not needed anymore. After a job has completed and been added to the progress, the list
	 * of upcoming jobs shrinks, so we may be able to drop old timestamps.
	 */
	private void discardUnusedTimestampsForCompletedJob(JobDescriptor job, ITrigger trigger, JobQueue jobQueue,
														AssignedJobs assignedJobs) throws StorageException {

		// We gather all commits of upcoming jobs. This is a bit awkward, since we're only
		// interested in the timestamps of the upcoming jobs, not the whole job descriptor.
		SetMap<String, Long> usedTimestamps = new SetMap<>();
		// Timestamps needed by either running or queued jobs must survive the discard.
		insertCommits(assignedJobs.getAllNonNullSchedulingCommits(), usedTimestamps);
		insertCommits(jobQueue.getAllNonNullSchedulingCommits(), usedTimestamps);

		for (Map.Entry<String, BranchAnalysisStateBase<?>> entry : branchAnalysisStates.entrySet()) {
			BranchAnalysisStateBase<?> branchAnalysisState = entry.getValue();
			String branchName = entry.getKey();
			// Persists a branch state only when the discard actually changed it.
			if (branchAnalysisState != null && branchAnalysisState.discardUnusedTimestampsAndMarkStoresWritten(
					usedTimestamps.getCollectionOrEmpty(branchName), job, trigger, branchName)) {
				progressIndex.storeBranchAnalysisState(branchName, branchAnalysisState);
			}
		}
	}

	/** Inserts timestamps of commits that use the corresponding branch. */
	private static void insertCommits(Collection<CommitDescriptor> commits, SetMap<String, Long> usedTimestamps) {
		for (CommitDescriptor commit : commits) {
			usedTimestamps.add(commit.getBranchName(), commit.getTimestamp());
		}
	}

	/** Returns whether a job is ignored for cost calculation. */
	private static boolean isJobIgnoredForCost(JobDescriptor job, ITrigger trigger) {
		// A job without a scheduling commit, or from a periodic trigger, is never counted in
		// workOpen or workDone.
		return job.getSchedulingCommit() == null || trigger.isPeriodic();
	}

	/**
	 * Update the current progress to include the given job. This is done for all jobs that are the result of an event and
	 * for jobs scheduled after a job completion.
	 */
	public void updateProgress(JobDescriptor job, ITrigger trigger, CommitDescriptor schedulingCommit) {
		if (!isJobIgnoredForCost(job, trigger)) {
			workOpen.inc(schedulingCommit, trigger.getExpectedOverallCost());
		}
	}

	/**
	 * Update the open work counts and done work counts, removing all finished commits. Also updates the progress index.
	 * Reports any completed commits to Prometheus.
	 * <p>
	 * This needs to be done regularly, even if there were no modifications, because new commits can emerge as soon as
	 * older ones finish. The method must only be called if no jobs have been modified since the last invocation.
	 *
	 * @param unfinishedCommits   All commits which still have unfinished jobs, i.e. {@link JobQueue#getAllNonNullSchedulingCommits()}
	 * @return the list of commits which have no unfinished job anymore.
	 */
	public List<CommitDescriptor> updateOpenAndDoneWork(
			Set<CommitDescriptor> unfinishedCommits,
			PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport
	) throws StorageException {
		List<CommitDescriptor> finishedCommits = new ArrayList<>();
		// Iterates over a copy because keys are removed inside the loop.
		for (CommitDescriptor commit : new ArrayList<>(workOpen.getKeys())) {
			if (unfinishedCommits.contains(commit)) {
				continue;
			}
			workOpen.remove(commit);
			// Both counters of a commit are dropped together, so a published progress entry never
			// pairs a stale done value with a fresh open value.
			workDone.remove(commit);
			completedRevisionSupport.reportCompletedRevision();
			// Reported before the state transition below, so the first finished commit carries the
			// INITIAL_ANALYSIS label.
			reportCompletedRevisionToPrometheus(commit);

			// If history analysis was started the state transition is immediate.
			// The INITIAL_ANALYSIS state only exists on the first startup to clean up
			// any potential PROJECT_DISCOVERY leftovers.
			if (getAnalysisState() == EAnalysisState.INITIAL_ANALYSIS) {
				// Happens at most once: after the first finished commit the state is no longer
				// INITIAL_ANALYSIS.
				setAnalysisState(EAnalysisState.HISTORY_ANALYSIS);
			}
			finishedCommits.add(commit);
		}
		// Removes and returns cost-ignored commits that no longer have unfinished jobs.
		openCostIgnoredCommits.removeIf(commit -> {
			if (unfinishedCommits.contains(commit)) {
				return false;
			}
			finishedCommits.add(commit);
			return true;
		});
		// Publishes even when nothing finished, so the index reflects the current counters.
		publishProgressToIndex();
		return finishedCommits;
	}

	private void reportCompletedRevisionToPrometheus(CommitDescriptor commitDescriptor) {
		if (!PROMETHEUS_ENABLED) {
			return;
		}
		// Metric failures are logged and swallowed so progress bookkeeping always continues.
		try {
			reportCompletedRevisionToPrometheusUnchecked(commitDescriptor);
		} catch (Exception e) {
			LOGGER.error("Could not report revision completion to Prometheus", e);
		}
	}

	private void reportCompletedRevisionToPrometheusUnchecked(CommitDescriptor commitDescriptor) throws StorageException {
		if (repositoryLogIndex == null || projectStorageSystem == null) {
			return;
		}
		CommitTreeNode commitTreeNode = null;
		// Scans every node of every commit tree for each completed commit. The first processed
		// node whose adjusted descriptor matches is used.
		List<CommitTree> commitTrees = IndexUtils.listCommitTrees(projectStorageSystem).extractSecondList();
		for (CommitTree commitTree : commitTrees) {
			Optional<CommitTreeNode> first = commitTree.getAllNodes().stream()
							.filter(node -> node.getState() != ECommitTreeNodeState.UNPROCESSED)
							.filter(node -> node.getAdjustedCommitDescriptor().equals(commitDescriptor))
							.findFirst();
			if (first.isPresent()) {
				commitTreeNode = first.get();
				break;
			}
		}
		if (commitTreeNode == null) {
			return;
		}
		RepositoryLogEntryAggregate entry = repositoryLogIndex.getEntry(commitDescriptor);
		if (entry == null) {
			return;
		}
		// The type with the highest ordinal wins; an entry without types counts as a code commit.
		ECommitType eCommitType = entry.getCommitTypes()
						.stream()
						.max(Comparator.comparingInt(Enum::ordinal))
						.orElse(ECommitType.CODE_COMMIT);
		String commitType = eCommitType.readableName;
		if (PreCommitUtils.isPrecommitCommit(commitDescriptor)) {
			commitType = "Pre-Commit";
		}
		// Records milliseconds elapsed since the node was first discovered.
		ANALYSIS_PERFORMANCE_HISTOGRAM
						.labels(projectName, commitType, getAnalysisState().name())
						.observe(System.currentTimeMillis() - commitTreeNode.getDiscoveryTimestamp());
	}

	/** Publishes the current progress to the progress index. */
	private void publishProgressToIndex() throws StorageException {
		// It might be problematic that we are reading the persisted counters after all changes
		// have only been written to batches. Read consistency (in the sense we need it here) is guaranteed, because all
		// reads are from badges that are serialized currently. However, read order is not guaranteed. We could observe
		// progress for some objects while it might be a bit outdated for others, making it seem as if time jumps backwards
		// for a short time. This is ok for the rare error conditions where it might be possible, and simplifies the status
		// update that is regularly written to by the scheduler.

		List<RevisionAnalysisProgress> progressForOpenCommits = CollectionUtils.map(workOpen.getKeys(),
				commit -> new RevisionAnalysisProgress(commit, workDone.getValue(commit), workOpen.getValue(commit)));
		// Only commits still present in workOpen are published. Branch states are passed as their
		// string form.
		progressIndex.setProgress(progressForOpenCommits, this.branchAnalysisStates.toString());
	}

	/** Discards any progress for jobs that are scheduled in the future. */
	public void discardFutureProgress(String branchName, long timestamp) throws StorageException {
		// Creates an empty state if the branch has none; it is persisted only if the discard
		// changes it.
		BranchAnalysisStateBase<?> branchAnalysisState = getBranchAnalysisState(branchName);
		if (branchAnalysisState.discardFutureProgress(timestamp)) {
			progressIndex.storeBranchAnalysisState(branchName, branchAnalysisState);
		}
	}

	/** Update the information about the written stores for the given commit. */
	public void updateWrittenStores(CommitDescriptor commit, Set<String> writeStores, ScheduledJob nextJob)
			throws StorageException {

		// A null commit has no branch, so there is nothing to update.
		if (commit == null) {
			return;
		}
		BranchAnalysisStateBase<?> branchAnalysisState = getBranchAnalysisState(commit);
		if (branchAnalysisState.updateWrittenStores(commit.getTimestamp(), writeStores, nextJob)) {
			progressIndex.storeBranchAnalysisState(commit.getBranchName(), branchAnalysisState);
		}
	}

	private BranchAnalysisStateBase<?> getBranchAnalysisState(CommitDescriptor commit) {
		return getBranchAnalysisState(commit.getBranchName());
	}

	private BranchAnalysisStateBase<?> getBranchAnalysisState(String branchName) {
		// The toggle affects only states created from now on; existing entries keep their type.
		if (EFeatureToggle.ENABLE_SCHEDULER_STORE_OVERLAP_DEBUG.isEnabled()) {
			return branchAnalysisStates.computeIfAbsent(branchName, x -> new BranchAnalysisStateWithDebugInfo());
		}
		return branchAnalysisStates.computeIfAbsent(branchName, x -> new BranchAnalysisState());
	}

	/**
	 * Naive implementation to check for store overlap on the same branch without taking into account any possible incoming
	 * merges from other branches.
	 * <p>
	 * First, this looks up the conflict info for the scheduling commit's own branch. Second, if no conflict info
	 * could be found, we check for any child commits (i.e. the currently existing heads of branches which need to be
	 * merged first before our commit might have to be considered) and then also check their current timestamp which might
	 * express later potential writes on their branch.
	 * </p>
	 *
	 * @param schedulingCommit    the head commit of the branch currently considered as the filtered timestamps are relative to
	 *                            the current head commit.
	 * @param transitiveWriteStores All stores which the new job will write to.
	 * @return the conflict info if available.
	 */
	public Optional<ConflictInfo> getPotentialConflictInfo(CommitDescriptor schedulingCommit,
														   Set<String> transitiveWriteStores, boolean isPrivilegedTrigger,
														   @Nullable UUID rollbackId,
														   CommitChildrenIndex commitChildrenIndex)
			throws StorageException {
		// Jobs without a scheduling commit never conflict.
		if (schedulingCommit == null) {
			return Optional.empty();
		}

		// Check for conflicts with other jobs on the same branch.
		Optional<ConflictInfo> conflictInfo = getBranchAnalysisState(schedulingCommit)
				.getConflictInfo(schedulingCommit, transitiveWriteStores, isPrivilegedTrigger, rollbackId,
						schedulingCommit.getTimestamp());

		if (conflictInfo.isPresent()) {
			return conflictInfo;
		}

		/*
		  If there are no conflicts on the same branch, we also check for conflicts with any potential merges
		  from other branches. Those merges are scheduled on child commits of the currently schedule
		  commits.
		  However, we use a filtered timestamp relative to the "current" head commit of our branch here, since
		  we check whether the merge has a conflict (the commit itself). If it only has an warning (i.e. further
		  merges could cause problems in the future via this branch), we skip the current branch, since later
		  commits will contain a better analysis.
		 */
		for (CommitDescriptor childCommit : commitChildrenIndex.getChildCommits(schedulingCommit)) {
			// Children on the same branch are already covered by the check above.
			if (childCommit.getBranchName().equals(schedulingCommit.getBranchName())) {
				continue;
			}
			conflictInfo = getBranchAnalysisState(childCommit).getConflictInfo(schedulingCommit, transitiveWriteStores,
					isPrivilegedTrigger, rollbackId,
					childCommit.getTimestamp() - 1);

			if (conflictInfo.isPresent()) {
				return conflictInfo;
			}
		}
		return Optional.empty();
	}

	/**
	 * Describes why a job may not run yet: the latest conflicting commit, a user-facing message,
	 * and an ID that groups related rollback jobs.
	 */
	public static class ConflictInfo {

		private final CommitDescriptor conflictCommit;
		private final String conflictDetails;
		private final UUID rollbackId;

		/**
		 * Creates a new instance.
		 *
		 * @param conflictDetails message that will be shown to the user describing exactly what the conflict was.
		 * @param rollbackId      can be provided to identify whether to jobs are related and only the oldest should be
		 *                        considered for conflicts. Jobs that roll back a previous commit do not need to
		 *                        conflict with the committer's other job if they would undo those changes again anyway.
		 *                        A null value can be given, if there is no committer.
		 */
		public ConflictInfo(CommitDescriptor conflictCommit, String conflictDetails, @Nullable UUID rollbackId) {
			this.conflictCommit = conflictCommit;
			this.conflictDetails = conflictDetails;
			// Without a rollback ID, a random one makes this conflict practically never match
			// another job's ID.
			this.rollbackId = Objects.requireNonNullElseGet(rollbackId, UUID::randomUUID);
		}

		/** Returns the latest commit that caused the conflict/warning. */
		public CommitDescriptor getConflictCommit() {
			return conflictCommit;
		}

		/**
		 * Returns the details for the conflict/warning that will be shown to the user to inform them, what exactly caused the
		 * conflict.
		 */
		public String getConflictDetails() {
			return conflictDetails;
		}

		/** Returns the rollback ID which can be used to determine which commit-child should be considered for warnings. */
		public UUID getRollbackId() {
			return rollbackId;
		}

	}

}
