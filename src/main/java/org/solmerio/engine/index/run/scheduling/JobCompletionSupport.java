package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.MessageSupplier;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.CommitChildrenIndex;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.DeltaIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.VirtualStoreIndex;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.worker.JobExecutionResult;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PostRevisionCommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.index.shared.RollbackLogMessage;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.StorageCacheRegistry;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.transaction.TransactionHandler;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** This class encapsulates the logic required to handle the completion of a job. */
public class JobCompletionSupport {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Initial delay before requeuing a job that is delayed in seconds. */
	private static final int INITIAL_RESCHEDULE_DELAY = 10;

	/** Maximum delay before requeuing a job that is delayed in seconds. */
	private static final int MAX_RESCHEDULE_DELAY = 60 * 60;

	/** The ID of the project the job runs on. */
	private final InternalProjectId projectId;

	/** An index for the deltas. */
	private final DeltaIndex deltaIndex;

	/** An index for the virtual stores. */
	private final VirtualStoreIndex virtualStoreIndex;

	/** Helper for job scheduling logic. */
	private final SchedulingHelper schedulingHelper;

	/** Support for periodic jobs. */
	private final PeriodicJobSupport periodicJobSupport;

	/** Index layer. */
	private final IndexLayer indexLayer;

	/** Constructor. */
	public JobCompletionSupport(InternalProjectId projectId,
			DeltaIndex deltaIndex, VirtualStoreIndex virtualStoreIndex,
			PeriodicJobSupport periodicJobSupport, IndexLayer indexLayer) {
		this.projectId = projectId;
		this.deltaIndex = deltaIndex;
		this.virtualStoreIndex = virtualStoreIndex;
		// The scheduling helper is taken from the periodic job support, so both work on the same
		// queue, trigger cache and progress.
		schedulingHelper = periodicJobSupport.getSchedulingHelper();
		this.periodicJobSupport = periodicJobSupport;
		this.indexLayer = indexLayer;
	}

	/**
	 * Completes a job.
	 *
	 * @return <code>true</code> if the job handling needs to be aborted,
	 *         because this scheduler's state has changed.
	 */
	public boolean completeJob(ScheduledJob scheduledJob,
			JobExecutionResult executionResult,
			Consumer<Throwable> errorHandler) throws StorageException,
			TriggerCompilationException {
		// Once periodic support is marked invalid by DELETE_PROJECT or REANALYZE_PROJECT, the
		// assigned-jobs bookkeeping is left untouched.
		if (!periodicJobSupport.isInvalid()) {
			schedulingHelper.getAssignedJobs().removeJob(scheduledJob);
		}
		// Rescheduling is checked before the input cleanup below, so a rescheduled copy keeps its
		// input deltas and virtual stores. The result is discarded and false is returned in that
		// case.
		if (rescheduleIfNecessary(scheduledJob, executionResult)) {
			return false;
		}

		LOGGER.debug(() ->
				"Completed job: " + scheduledJob.getJob() + " (" +
				scheduledJob.getInputDeltaStoreNames() + " -> " +
				executionResult.getOutputDeltas());

		// Input cleanup runs before the result is examined, so unused inputs are removed even for
		// unrecoverable errors and rollback requests.
		removeDeltasAndVirtualStores(scheduledJob);

		// An unrecoverable error ends handling here: no output deltas, hints, progress update or
		// post trigger action.
		if (executionResult.getResult() == JobExecutionResult.EJobResult.COMPLETED_WITH_UNRECOVERABLE_ERROR) {
			return false;
		}

		CommitDescriptor outputCommit = executionResult.getOutputCommit();
		// A rollback request is checked before the empty-output test and returns early, so no
		// post-execution steps run for it.
		if (outputCommit instanceof RollbackRequestedCommitDescriptor) {
			performRequestedRollback(scheduledJob.getJob(),
					(RollbackRequestedCommitDescriptor)outputCommit);
			return false;
		} else if (isJobWithEmptyOutputDelta(executionResult)) {
			completeEmptyDeltaJob(scheduledJob, outputCommit);
		} else {
			insertNewDeltasFromJob(scheduledJob, executionResult);
		}

		return executePostExecutionSteps(scheduledJob, executionResult,
				errorHandler);
	}

	/** Remove unused deltas and virtual stores from job input. */
	private void removeDeltasAndVirtualStores(ScheduledJob scheduledJob)
			throws StorageException {
		List<Long> deltaIdsToRemove = CollectionUtils.filter(
				scheduledJob.getInputDeltaIds(),
				schedulingHelper::isUnusedDelta);
		List<Long> virtualStoreIdsToRemove = CollectionUtils.filter(
				scheduledJob.getAllVirtualStoreIds(),
				schedulingHelper::isUnusedVirtualStore);

		if (!deltaIdsToRemove.isEmpty()) {
			LOGGER.debug(() -> "Removing unused input deltas: "
					+ StringUtils.concat(deltaIdsToRemove));
			deltaIndex.removeDeltas(deltaIdsToRemove);
		}

		if (!virtualStoreIdsToRemove.isEmpty()) {
			LOGGER.debug(() ->
					"Removing unused virtual stores: " +
					StringUtils.concat(virtualStoreIdsToRemove));
			virtualStoreIndex.discardVirtualStores(virtualStoreIdsToRemove);
		}
	}

	/**
	 * Returns true if the job has no output deltas. To ensure correct behavior
	 * this also returns true if the job has output commits containing only
	 * hints.
	 */
	private static boolean isJobWithEmptyOutputDelta(
			JobExecutionResult executionResult) {
		CommitDescriptor outputCommit = executionResult.getOutputCommit();
		// A null commit, a hints-only commit or an empty delta list all count as empty. A
		// hints-only commit counts as empty even if deltas were reported.
		return outputCommit == null
				|| RichCommitDescriptor.isOnlyHints(outputCommit)
				|| executionResult.getOutputDeltas().isEmpty();
	}

	/**
	 * Checks whether the job requested rescheduling and, if necessary, performs
	 * the rescheduling. If the result is <code>true</code>, the calling
	 * scheduler's selection state may have changed and the selection process
	 * needs to be restarted.
	 *
	 * @return <code>true</code> if rescheduling was necessary.
	 */
	private boolean rescheduleIfNecessary(ScheduledJob scheduledJob,
			JobExecutionResult executionResult)
			throws TriggerCompilationException {
		ITrigger trigger = schedulingHelper.getTriggerCache()
				.getTrigger(scheduledJob);
		// Any result other than a reschedule request resets the delay, so the next backoff starts
		// again at 10 s.
		if (executionResult.getResult() != JobExecutionResult.EJobResult.RESCHEDULE_REQUESTED) {
			// Reset reschedule delay
			trigger.setRescheduleDelaySeconds(0);
			return false;
		}

		// An explicit future timestamp from the job wins and leaves the stored backoff delay
		// unchanged. A timestamp that is already past falls through to the backoff.
		if (executionResult
				.getRescheduleAfterTimestamp() > DateTimeUtils.millisNow()) {
			ScheduledJob rescheduledJob = ScheduledJob
					.copyWithRescheduleTimestamp(scheduledJob, executionResult
							.getRescheduleAfterTimestamp());
			schedulingHelper.rescheduleJob(rescheduledJob);
			return true;
		}

		// Backoff doubles from 10 s and is capped at 3600 s: 10, 20, 40, 80, 160, 320, 640, 1280,
		// 2560, then 3600 (5120 is capped) for every further request.
		int delaySeconds = INITIAL_RESCHEDULE_DELAY;

		// Exponential backoff with capped exponential delay
		if (trigger
				.getRescheduleDelaySeconds() > 0) {
			delaySeconds = Math.min(MAX_RESCHEDULE_DELAY,
					2 * trigger.getRescheduleDelaySeconds());
		}
		trigger.setRescheduleDelaySeconds(delaySeconds);
		ScheduledJob rescheduledJob = ScheduledJob
				.copyWithRescheduleTimestamp(scheduledJob,
						DateTimeUtils.millisNow() + delaySeconds * 1000L);
		schedulingHelper.rescheduleJob(rescheduledJob);
		return true;
	}

	/**
	 * Assigns the delta ids from the result to consuming jobs and handles
	 * scheduling of jobs from the job output commit.
	 */
	private void insertNewDeltasFromJob(ScheduledJob scheduledJob,
			JobExecutionResult executionResult)
			throws StorageException, TriggerCompilationException {
		CommitDescriptor outputCommit = executionResult.getOutputCommit();
		assertConstraintsForCompletedJob(scheduledJob, executionResult,
				outputCommit);

		PairList<String, Long> outputDeltas = executionResult
				.getOutputDeltas();
		List<Long> deltaIdsToRemove = new ArrayList<>();
		List<Long> virtualStoreIdsToRemove = new ArrayList<>();

		// Removals are collected and done in one batch after all deltas have been assigned.
		for (int i = 0; i < outputDeltas.size(); i++) {

			String store = outputDeltas.getFirst(i);
			long deltaId = outputDeltas.getSecond(i);

			Optional<Long> virtualStoreId = executionResult
					.getVirtualStoreId(store);

			insertNewDeltaFromJob(scheduledJob, outputCommit, store, deltaId,
					virtualStoreId.orElse(null));

			// Checked after assignment, so a delta that no trigger consumes is removed right away
			// instead of lingering in the index.
			if (schedulingHelper.isUnusedDelta(deltaId)) {
				deltaIdsToRemove.add(deltaId);
			}

			if (virtualStoreId
					.isPresent() && schedulingHelper.isUnusedVirtualStore(virtualStoreId.get())) {
				virtualStoreIdsToRemove.add(virtualStoreId.get());
			}
		}

		if (!deltaIdsToRemove.isEmpty()) {
			deltaIndex.removeDeltas(deltaIdsToRemove);
		}

		if (!virtualStoreIdsToRemove.isEmpty()) {
			virtualStoreIndex.discardVirtualStores(virtualStoreIdsToRemove);
		}
	}

	/**
	 * Asserts that invariants hold for the job and completion, required to add
	 * deltas to the index.
	 */
	private static void assertConstraintsForCompletedJob(
			ScheduledJob scheduledJob, JobExecutionResult executionResult,
			CommitDescriptor outputCommit) {
		CCSMAssert.isNotNull(scheduledJob.getSchedulingCommit(),
				() -> "A job scheduled with null commit may never return "
						+ "deltas, but only scheduling hints: " + scheduledJob);
		CCSMAssert.isNotNull(outputCommit,
				() -> "May not spawn jobs from a job with no output commit. Job: "
						+ scheduledJob.getJob());
		CCSMAssert.isFalse(
				RichCommitDescriptor.isOnlyHints(outputCommit),
				() -> "Can't insert new deltas from job " + scheduledJob
						+ " that only outputs scheduling hints: "
						+ executionResult);
		CCSMAssert.isFalse(
				outputCommit instanceof RollbackRequestedCommitDescriptor,
				() -> "Can't insert deltas from job " + scheduledJob
						+ " that requests a rollback to: " + outputCommit);
	}

	/**
	 * Assigns a delta ID from a store to the jobs of all triggers that read
	 * the store.
	 */
	private void insertNewDeltaFromJob(ScheduledJob scheduledJob,
			CommitDescriptor outputCommit, String store, long deltaId,
			@Nullable Long virtualStoreId)
			throws TriggerCompilationException, StorageException {
		// We have a new output delta:
		// Schedule a job for every trigger that consumes this delta type
		for (AnalysisTrigger trigger : schedulingHelper.getTriggerCache()
				.getTriggersConsumingDelta(store)) {
			LOGGER.debug(
					() -> "Assigning delta " + deltaId + " to trigger " + trigger);
			assignDeltaToJob(scheduledJob, outputCommit, trigger, store,
					deltaId, virtualStoreId);
		}

		// This runs once per output delta. The merger stores the commit again each time, and
		// scheduleJobsFromHints relies on existsJob to avoid duplicate hint jobs.
		if (schedulingHelper.getTriggerCache()
				.getTrigger(scheduledJob.getJob())
				.isPeriodic() && outputCommit instanceof ParentedCommitDescriptor) {
			// Store the output commit
			CommitDescriptorIndex commitDescriptorIndex = indexLayer
					.openCommitDescriptorIndex(projectId);
			CommitChildrenIndex commitChildrenIndex = indexLayer
					.openCommitChildrenIndex(projectId);
			CommitDescriptorMerger merger = new CommitDescriptorMerger(
					commitDescriptorIndex, commitChildrenIndex,
					schedulingHelper);

			merger.storeCommit((ParentedCommitDescriptor)outputCommit);

			// The first stored commit of a branch gives the branch its start analysis state (from
			// the commit's parents), which the post-revision triggers of the commit need.
			BranchAnalysisStateIndex analysisStateIndex = indexLayer
					.openBranchAnalysisStateIndex(projectId);
			if (analysisStateIndex.getAnalysisState(outputCommit.getBranchName()) == null) {
				analysisStateIndex.updateBranchAnalysisStates(
						Set.of(outputCommit.getBranchName()), List.of(),
						Set.of(outputCommit), List.of(), scheduledJob);
			}

			// Schedule jobs for scheduling hints of just finished job
			if (outputCommit instanceof RichCommitDescriptor) {
				scheduleJobsFromHints(scheduledJob,
						(RichCommitDescriptor)outputCommit);
			}
		}
	}

	/**
	 * Assigns a delta to a job from the specified trigger. If no such job
	 * exists yet, a new one is created. Then, if all deltas are present, the
	 * job is scheduled.
	 */
	private void assignDeltaToJob(ScheduledJob scheduledJob,
			CommitDescriptor outputCommit, AnalysisTrigger trigger,
			String store, long deltaId, @Nullable Long virtualStoreId)
			throws StorageException {
		// A job of this trigger that is still waiting for deltas takes the delta. A new job is
		// created only if none accepts it.
		if (schedulingHelper
				.getJobQueue()
				.assignDeltaToExistingJob(trigger, store, deltaId,
						virtualStoreId, outputCommit,
						schedulingHelper.getIdGenerator())) {
			return;
		}

		// The new job's commit is reduced to a ParentedCommitDescriptor with first-level parents.
		// Rollback relevance comes from the producing job, cancelability from the consuming
		// trigger.
		JobDescriptor newJob = new JobDescriptor(projectId,
				indexLayer.resolveToPrimaryPublicProjectId(projectId),
				ETriggerType.BLOCK, trigger.getName(),
				createCleanParentedCommitDescriptor(outputCommit),
				scheduledJob.getJob().isRollbackRelevant(),
				"Scheduling due to delta from store " + store,
				trigger.isCancelable());

		schedulingHelper.scheduleJobWithInputDelta(newJob,
				Pair.createPair(store, deltaId), virtualStoreId);
	}

	/**
	 * Creates a ParentedCommitDescriptor from the given commit. Note that only
	 * the first level of parents is added.
	 */
	private static CommitDescriptor createCleanParentedCommitDescriptor(
			CommitDescriptor commit) {
		// A commit without parents gets an empty parent list, so the result is always a
		// ParentedCommitDescriptor, even when the input already is one.
		List<CommitDescriptor> parents = Collections.emptyList();

		if (commit instanceof ParentedCommitDescriptor) {
			parents = ((ParentedCommitDescriptor)commit).getParentCommits();
		}

		return new ParentedCommitDescriptor(commit, parents);
	}

	/** Schedules jobs for all scheduling hints of the provided commit. */
	private void scheduleJobsFromHints(ScheduledJob scheduledJob,
			RichCommitDescriptor richOutputCommit)
			throws StorageException, TriggerCompilationException {
		CCSMAssert.isTrue(
				JobQueue.isPreAnnouncingTrigger(schedulingHelper
						.getTriggerCache(), scheduledJob),
				"Only a pre-announcing triggers may output a rich commit descriptor.");

		JobDescriptor job = scheduledJob.getJob();
		for (CommitDescriptor schedulingHint : richOutputCommit
				.getSchedulingHints()) {
			// Hint jobs reuse the finished job's trigger name, type, rollback relevance and
			// cancelability.
			if (!schedulingHelper.existsJob(job.getTriggerName(), schedulingHint, true)) {
				JobDescriptor newJob = new JobDescriptor(projectId,
						indexLayer.resolveToPrimaryPublicProjectId(projectId),
						job.getTriggerType(), job.getTriggerName(),
						schedulingHint, job.isRollbackRelevant(),
						"Scheduled due to scheduling hint " + schedulingHint,
						job.isCancelable());
				schedulingHelper.scheduleJob(newJob);
			}
		}
		// Pre-announcements are inserted after the hint jobs have been queued.
		schedulingHelper.getJobQueue()
				.insertPreAnnouncements(scheduledJob.getTriggerName(),
						richOutputCommit.getSchedulingPreAnnouncements());
	}

	/**
	 * Handles completion of a job that did not return any new output deltas.
	 */
	private void completeEmptyDeltaJob(ScheduledJob scheduledJob,
			CommitDescriptor outputCommit)
			throws TriggerCompilationException, StorageException {
		ITrigger trigger = schedulingHelper.getTriggerCache()
				.getTrigger(scheduledJob);

		// Empty output from a non-periodic trigger needs no follow-up.
		if (!trigger.isPeriodic()) {
			return;
		}
		// For a periodic trigger, a rich commit schedules its hints. A plain empty result from a
		// run-to-exhaustion trigger marks the trigger exhausted.
		if (outputCommit instanceof RichCommitDescriptor) {
			scheduleJobsFromHints(scheduledJob,
					((RichCommitDescriptor)outputCommit));
		} else if (trigger.isRunToExhaustion()) {
			periodicJobSupport.markTriggerAsExhausted(
					scheduledJob.getTriggerName());
		}
	}

	/**
	 * Executes steps that need to be performed after job execution. Returns
	 * <code>true</code> if the job handling needs to be aborted, because this
	 * scheduler's state has changed.
	 */
	private boolean executePostExecutionSteps(ScheduledJob scheduledJob,
			JobExecutionResult executionResult,
			Consumer<Throwable> errorReporter)
			throws TriggerCompilationException, StorageException {
		CommitDescriptor outputCommit = executionResult.getOutputCommit();
		// External data triggers and post-revision rescheduling run even if periodic support is
		// already invalid.
		if (RichCommitDescriptor.isScheduleExternalDataTriggers(outputCommit)) {
			scheduleExternalDataTriggers();
		}
		if (PostRevisionCommitDescriptor
				.isReschedulePostRevisionTriggers(outputCommit)) {
			reschedulePostRevisionTriggers(
					(PostRevisionCommitDescriptor)outputCommit, scheduledJob,
					errorReporter);
		}

		ITrigger trigger = schedulingHelper.getTriggerCache()
				.getTrigger(scheduledJob);
		// Progress and post-revision scheduling are skipped once the scheduler state was
		// discarded.
		if (!periodicJobSupport.isInvalid()) {
			schedulingHelper.getProgress().updateProgressForCompletedJob(
					scheduledJob.getJob(), trigger, schedulingHelper
							.getJobQueue(),
					schedulingHelper.getAssignedJobs());

			// Only periodic triggers that produced real output deltas cause post-revision
			// triggers.
			if (trigger.isPeriodic()
					&& !isJobWithEmptyOutputDelta(executionResult)) {
				schedulePostRevisionTriggers(outputCommit, scheduledJob,
						errorReporter);
			}
		}

		// The post trigger action runs last, after progress has been updated for this job.
		return executePostTriggerAction(outputCommit, trigger);
	}

	/**
	 * Executes the post trigger action of the trigger. Returns
	 * <code>true</code> if the job handling needs to be aborted, because this
	 * scheduler's state has changed due to the post trigger action.
	 */
	private boolean executePostTriggerAction(CommitDescriptor outputCommit,
			ITrigger trigger)
			throws StorageException, TriggerCompilationException, AssertionError {
		switch (trigger.getPostTriggerSchedulerAction()) {
		case NONE:
			return false;
		// Future jobs are discarded except those still relevant for the output commit, and then
		// periodic jobs are scheduled again. The scheduler stays valid, so false is returned.
		case DISCARD_PENDING_FUTURE_JOBS:
			discardScheduledJobs(outputCommit);
			periodicJobSupport.schedulePeriodicJobs(0L, true);
			return false;
		// markInvalid must come first so that discardScheduledJobs takes the branch that drops
		// every queued job's deltas.
		case DELETE_PROJECT:
			periodicJobSupport.markInvalid();
			discardScheduledJobs(null);
			return true;
		case REANALYZE_PROJECT:
			// Reanalysis replaces all scheduler state, so the caller has to abort.
			performReanalysis();
			return true;
		default:
			throw new AssertionError(
					"Unknown action: " + trigger.getPostTriggerSchedulerAction());
		}
	}

	/** Performs a requested rollback. */
	private void performRequestedRollback(JobDescriptor job,
			RollbackRequestedCommitDescriptor outputCommit)
			throws StorageException {
		// The cast picks Log4j's MessageSupplier overload, so the lambda yields a
		// RollbackLogMessage that carries the rollback id, rather than a plain object formatted as
		// text.
		LOGGER.warn(
				(MessageSupplier)(() -> new RollbackLogMessage(
						"Performing rollback on request of trigger "
								+ job.getTriggerName() + " to " + outputCommit
								+ " in project " + projectId + ". "
								+ outputCommit.getRollbackReason(),
						outputCommit.getRollbackId())));

		schedulingHelper.scheduleRollback(outputCommit,
				outputCommit.getRollbackReason(), outputCommit.getRollbackId(),
				job);
	}

	/** Schedules all external data triggers that are not yet present. */
	private void scheduleExternalDataTriggers() throws StorageException {
		for (AnalysisTrigger trigger : schedulingHelper.getTriggerCache()
				.getExternalDataTriggers()) {
			// Only triggers flagged as external data triggers are queued, on a null commit, with
			// at most one queued job per trigger.
			if (trigger.isExternalDataTrigger()) {
				if (!schedulingHelper.getJobQueue()
						.existsJobForCommit(trigger.getName(), null)) {
					schedulingHelper.scheduleJob(new JobDescriptor(projectId,
							indexLayer.resolveToPrimaryPublicProjectId(projectId),
							ETriggerType.BLOCK, trigger.getName(), null,
							trigger.isRollbackRelevant(),
							"Scheduled as external data trigger.",
							trigger.isCancelable()));
				}
			}
		}
	}

	/**
	 * Reschedules all post-revision triggers that handle revision that was the
	 * target of the just completed job.
	 */
	private void reschedulePostRevisionTriggers(
			PostRevisionCommitDescriptor commitDescriptor,
			ScheduledJob scheduledJob, Consumer<Throwable> errorReporter)
			throws StorageException {
		for (CommitDescriptor commit : commitDescriptor
				.getPostRevisionTriggerHints()) {
			schedulePostRevisionTriggers(commit, scheduledJob, errorReporter);
		}
	}

	/** Schedules all post-revision triggers that handle the given commit. */
	private void schedulePostRevisionTriggers(CommitDescriptor commit,
			ScheduledJob scheduledJob, Consumer<Throwable> errorReporter)
			throws StorageException {
		// Pre-commit commits never get post-revision triggers.
		if (PreCommitUtils.isPrecommitCommit(commit)) {
			return;
		}
		// The commit is normalised the same way as commits of scheduled jobs, so the existsJob
		// lookup compares like with like.
		commit = createCleanParentedCommitDescriptor(commit);

		BranchAnalysisStateIndex index = indexLayer
				.openNonHistorizedProjectIndex(BranchAnalysisStateIndex.class,
						projectId);
		AnalysisState analysisState = index.getAnalysisState(commit.getBranchName());
		// A missing analysis state is reported through the error reporter rather than thrown, so
		// the rest of job completion still runs.
		if (analysisState == null) {
			errorReporter.accept(new AssertionError(
					"Skipping scheduling of post revision triggers due to missing"
							+ " analysis state for " + scheduledJob + "."
							+ "\nindex.getAnalysisState("
							+ commit.getBranchName()
							+ ") returned null, based on the commit "
							+ commit));
			return;
		}

		TriggerIndex triggerIndex = indexLayer
				.openNonHistorizedProjectIndex(TriggerIndex.class, projectId);
		for (Class<? extends PrivilegedTriggerBase> triggerClass : triggerIndex
				.getPostRevisionAnalysisTriggers(analysisState.getState())) {
			if (!schedulingHelper.existsJob(triggerClass.getName(), commit,
					true)) {
				schedulingHelper.scheduleJob(new JobDescriptor(projectId,
						indexLayer.resolveToPrimaryPublicProjectId(projectId),
						triggerClass, commit,
						"Post revision trigger for commit " + commit));
			}
		}
	}

	/**
	 * Discards scheduled jobs and input deltas but preserves jobs and deltas
	 * that may be analyzed for the provided output commit (for jobs that are
	 * still running, this does not apply to already assigned deltas).
	 */
	private void discardScheduledJobs(CommitDescriptor preserveCommit)
			throws StorageException {
		// Execution counts are reset on every discard, whether or not anything is preserved.
		periodicJobSupport.resetExecutionCounts();

		Pair<Set<Long>, Set<Long>> deltaIdsAndVirtualIdsToRemove = getDeltaIdsAndVirtualIdsToRemove(
				preserveCommit);

		if (!deltaIdsAndVirtualIdsToRemove.getFirst().isEmpty()) {
			deltaIndex.removeDeltas(
					new ArrayList<>(deltaIdsAndVirtualIdsToRemove.getFirst()));
		}

		if (!deltaIdsAndVirtualIdsToRemove.getSecond().isEmpty()) {
			virtualStoreIndex.discardVirtualStores(
					deltaIdsAndVirtualIdsToRemove.getSecond());
		}
	}

	/**
	 * Retrieves the delta IDs and virtual store IDs that should be removed.
	 * This method determines which deltas and virtual stores to remove based on
	 * the project's validity and the provided commit descriptor. It discards
	 * future progress of the affected branches accordingly.
	 */
	private Pair<Set<Long>, Set<Long>> getDeltaIdsAndVirtualIdsToRemove(
			CommitDescriptor preserveCommit) throws StorageException {
		// When invalid, every delta and virtual store referenced by any queued job is removed, no
		// commit is preserved and progress is not touched.
		if (periodicJobSupport.isInvalid()) {
			Set<Long> deltaIds = schedulingHelper.getJobQueue().getAllJobs()
					.stream().flatMap(job -> job.getInputDeltaIds().stream())
					.collect(Collectors.toSet());
			Set<Long> virtualStoreIds = schedulingHelper.getJobQueue()
					.getAllJobs().stream()
					.flatMap(job -> job.getAllVirtualStoreIds().stream())
					.collect(Collectors.toSet());
			return Pair.createPair(deltaIds, virtualStoreIds);
		} else {
			// Future progress is discarded per branch from the preserved timestamps before the
			// queue is pruned with the same map.
			Map<String, Long> timestampForBranch = buildTimestampForBranchMap(
					preserveCommit);

			for (Map.Entry<String, Long> entry : timestampForBranch
					.entrySet()) {
				schedulingHelper.getProgress().discardFutureProgress(
						entry.getKey(), entry.getValue());
			}
			return schedulingHelper.getJobQueue().discardScheduledJobs(
					preserveCommit, timestampForBranch);
		}
	}

	/**
	 * Builds timestamp for branch map from this commit descriptor.
	 */
	private static Map<String, Long> buildTimestampForBranchMap(
			CommitDescriptor preserveCommit) {
		// A null commit preserves nothing and yields no branch timestamps.
		if (preserveCommit == null) {
			return Collections.emptyMap();
		}

		// A non-null preserve commit must be a PostRollbackCommitDescriptor, because only that
		// type supplies the per-branch timestamps.
		CCSMAssert.isTrue(
				preserveCommit instanceof RollbackTrigger.PostRollbackCommitDescriptor,
				"Rollback output commit must be a PostRollbackCommitDescriptor.");
		return ((RollbackTrigger.PostRollbackCommitDescriptor)preserveCommit)
				.getTimestampForBranch();
	}

	/**
	 * Performs a reanalysis of the project. All progress, jobs, and deltas will
	 * be removed, and the project will be re-created from its configuration.
	 */
	private void performReanalysis()
			throws StorageException, TriggerCompilationException {
		// Invalidation precedes the discard so that all deltas are dropped, not just those after a
		// preserved commit.
		periodicJobSupport.markInvalid();
		discardScheduledJobs(null);
		recreateProject();
	}

	/** Re-creates the project from its stored configuration. */
	private void recreateProject()
			throws StorageException, TriggerCompilationException {

		// The configuration is read from the current storage before the project is removed inside
		// the transaction.
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils
				.getProjectConfiguration(
						indexLayer.openProjectStorageSystem(projectId), true);

		// Removal and re-creation share one transaction with its own broker and cache provider,
		// and they are committed together only if both succeed.
		TransactionHandler transactionHandler = new TransactionHandler(
				indexLayer.getStorageCacheProvider(), InMemoryStore::new);
		LocalMessageBroker messageBroker = new LocalMessageBroker();
		StorageCacheProvider cacheProvider = StorageCacheRegistry
				.createCacheProvider(messageBroker);
		IndexLayer transactionalIndexLayer = new IndexLayer(
				transactionHandler
						.decorate(indexLayer.getRawStorageSystemProvider()),
				cacheProvider, messageBroker);

		try {
			ProjectIndex projectIndex = transactionalIndexLayer
					.openProjectIndex();
			projectIndex.removeProject(projectId);

			new ProjectCreator(transactionalIndexLayer, Optional.empty(),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_REANALYSIS)
							.createProject(projectConfiguration, false, false,
									false);
			transactionHandler.commit();
		} catch (ProjectConfigurationException e) {
			LOGGER.error("Error re-creating project "
					+ projectConfiguration.getName(), e);
			transactionHandler.rollback();
		}
	}

}
