package org.solmerio.engine.index.run.scheduling;

import com.google.common.base.Suppliers;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import org.solmerio.engine.index.core.CommitChildrenIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.option.RollbackLimitOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.run.RollbackTrigger;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgress;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RollbackLogMessage;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.ForceRollbackTrigger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Helper class for job scheduling.
 */
public class SchedulingHelper {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The internal project ID. */
	private final InternalProjectId internalProjectId;

	/** Index layer. */
	private final IndexLayer indexLayer;

	/** The scheduling data. */
	private final SchedulingData globalSchedulingData;

	/** The primary public project ID. */
	private final PublicProjectId publicProjectId;

	/** Job queue */
	private final JobQueue jobQueue;

	/** Assigned jobs */
	private final AssignedJobs assignedJobs;

	/** Trigger cache */
	private final TriggerCache triggerCache;

	/** Progress */
	private final ProjectAnalysisProgress progress;

	/** ID generator */
	private final DurableIdGenerator idGenerator;

	/** Constructor */
	public SchedulingHelper(InternalProjectId internalProjectId, IndexLayer indexLayer, JobQueue jobQueue,
			AssignedJobs assignedJobs, TriggerCache triggerCache, ProjectAnalysisProgress progress,
			DurableIdGenerator idGenerator, SchedulingData globalSchedulingData) throws StorageException {

		this.internalProjectId = internalProjectId;
		this.indexLayer = indexLayer;
		this.globalSchedulingData = globalSchedulingData;
		// The primary public ID is resolved once at construction; this lookup is the source of the
		// storage exception.
		this.publicProjectId = indexLayer.resolveToPrimaryPublicProjectId(internalProjectId);
		this.jobQueue = jobQueue;
		this.assignedJobs = assignedJobs;
		this.triggerCache = triggerCache;
		this.progress = progress;
		this.idGenerator = idGenerator;
	}

	/**
	 * Schedules a new job in this project.
	 */
	public void scheduleJob(JobDescriptor job) {
		// An earliest timestamp of 0 makes the job runnable right away.
		scheduleJobWithInputDeltas(job, PairList.emptyPairList(), PairList.emptyPairList(), 0);
	}

	/**
	 * Reschedules a previously scheduled job with its input deltas, virtual stores and earliest schedule timestamp.
	 */
	public void rescheduleJob(ScheduledJob scheduledJob) {
		scheduleJobWithInputDeltas(scheduledJob.getJob(), scheduledJob.getInputDeltas(),
				scheduledJob.getVirtualStores(), scheduledJob.getEarliestScheduleTimestamp());
	}

	/**
	 * Schedules a job in a project after some external data has been added to a store. This is equivalent to using the
	 * more general {@link #scheduleJobWithInputDeltas(JobDescriptor, PairList, PairList, long)} method, except for only
	 * having exactly one input delta and up to one virtual store.
	 */
	public void scheduleJobWithInputDelta(JobDescriptor job, Pair<String, Long> storeAndDeltaId,
			@Nullable Long virtualStoreId) {
		PairList<String, Long> virtualStores;
		if (virtualStoreId == null) {
			virtualStores = PairList.emptyPairList();
		} else {
			// The virtual store is paired with the same store name as the input delta.
			virtualStores = PairList.from(storeAndDeltaId.getFirst(), virtualStoreId);
		}

		scheduleJobWithInputDeltas(job, PairList.fromPairs(storeAndDeltaId), virtualStores, 0);
	}

	/**
	 * Schedules a new job after some delta(s) have been written. Called when newly scheduling or regenerating a
	 * previously scheduled job.
	 */
	private void scheduleJobWithInputDeltas(JobDescriptor job, PairList<String, Long> inputDeltas,
			PairList<String, Long> virtualStores, long earliestTimestampToRun) {
		LOGGER.debug("Scheduled new job " + job);
		try {
			ITrigger trigger = triggerCache.getTrigger(job);

			CommitDescriptor schedulingCommit = job.getSchedulingCommit();
			// The rollback check runs before the job is queued, so a conflicting job schedules its
			// rollback first and may then be dropped without ever entering the queue.
			boolean causedRollback = checkForRollback(job, trigger, schedulingCommit);

			/* A job that caused a rollback is dropped unless its trigger asks to be preserved. */
			if (causedRollback && !trigger.preserveInCaseOfRollback()) {
				return;
			}

			/* The job requires those of its write stores that are delta stores. */
			Collection<String> requiredDeltas = CollectionUtils.intersectionSet(trigger.getWriteStores(),
					triggerCache.getAllDeltaStores());
			// Only write stores that some trigger consumes as a delta count as required deltas, so
			// writes to other stores are not tracked for this job.
			ScheduledJob scheduledJob = new ScheduledJob(idGenerator.getNextId(), job, requiredDeltas, inputDeltas,
					virtualStores, earliestTimestampToRun);
			jobQueue.insertJob(scheduledJob);

			// Progress is updated only after the job is in the queue; a job dropped because of a
			// rollback never reaches this point.
			progress.updateProgress(job, trigger, schedulingCommit);
		} catch (StorageException | TriggerCompilationException e) {
			// Storage and trigger compilation failures are logged and swallowed, so callers never
			// see them, and the job may or may not have been queued depending on where the failure
			// happened.
			LOGGER.error("Exception during job scheduling for project " + internalProjectId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Check for a rollback and act accordingly. In case of a conflict a rollback is scheduled.
	 *
	 * @return <code>true</code> if a rollback was triggered
	 */
	private boolean checkForRollback(JobDescriptor job, ITrigger trigger, CommitDescriptor schedulingCommit)
			throws StorageException {
		if (trigger.canCauseSchedulingConflicts() && job.isRollbackRelevant()) {

			// Trigger identity is compared by fully qualified class name, because the job
			// descriptor carries the trigger name as a string.
			if (RollbackTrigger.class.getName().equals(job.getTriggerName())) {
				/* A rollback job never causes another rollback. */
				return false;
			}

			CommitChildrenIndex commitChildrenIndex = indexLayer.openCommitChildrenIndex(job.getInternalProjectId());
			/* Check if we can actually schedule this job or if there is a conflict. */
			Optional<ProjectAnalysisProgress.ConflictInfo> conflictInfo = progress.getPotentialConflictInfo(
					schedulingCommit, trigger.getTransitiveWriteStores(), trigger instanceof PrivilegedTriggerBase,
					job.getRollbackId(), commitChildrenIndex);

			if (conflictInfo.isPresent()) {
				performRollback(conflictInfo.get(), job);
				return true;
			}

		}
		return false;
	}

	/**
	 * Perform a rollback for the given trigger.
	 */
	private void performRollback(ProjectAnalysisProgress.ConflictInfo conflictInfo, JobDescriptor rollbackCausingJob)
			throws StorageException {
		String rollbackMessage = "Performing rollback from " + conflictInfo.getConflictCommit() + " to "
				+ rollbackCausingJob.getSchedulingCommit() + " in project " + publicProjectId;

		// A forced rollback targets the scheduling commit itself, while a conflict rollback
		// targets the commit with a decremented timestamp, so the scheduling commit is rolled back
		// too.
		CommitDescriptor rollbackToCommit = rollbackCausingJob.getSchedulingCommit();

		/* The force rollback trigger rolls back to the triggering commit. */
		if (ForceRollbackTrigger.class.getName().equals(rollbackCausingJob.getTriggerName())) {
			rollbackMessage = rollbackMessage + ". " + rollbackCausingJob.getSchedulingReason();
		} else {
			rollbackMessage = rollbackMessage + " caused by job " + rollbackCausingJob + " due to conflict: "
					+ conflictInfo.getConflictDetails();
			/* Regular conflict triggered rollback rolls back to just before the scheduling commit. */
			rollbackToCommit = rollbackToCommit.cloneWithDecrementedTimestamp();
		}
		LOGGER.warn(new RollbackLogMessage(rollbackMessage, rollbackCausingJob.getRollbackId()));

		// The rollback ID comes from the conflict info, while the log entry above is tagged with
		// the causing job's rollback ID.
		scheduleRollback(rollbackToCommit, rollbackMessage, conflictInfo.getRollbackId(), rollbackCausingJob);
	}

	/**
	 * Schedule a rollback. preferably use
	 * {@link #scheduleRollback(CommitDescriptor, String, UUID, JobDescriptor)} if a {@link JobDescriptor} is available.
	 */
	public void scheduleRollback(CommitDescriptor rollbackToCommit, String rollbackMessage, UUID rollbackId)
			throws StorageException {
		// Passing no job means the forced rollback exemption can never apply on this path.
		scheduleRollback(rollbackToCommit, rollbackMessage, rollbackId, null);
	}

	/**
	 * Postpones the rollback if all of the following conditions are true
	 * <ul>
	 * <li>rollback was not forced</li>
	 * <li>rollback is not a requested rollback that may not be postponed</li>
	 * <li>there are relevant rollback commits</li>
	 * <li>possible rollback commits are not universally precommits</li>
	 * <li>we are in LIVE_ANALYSIS or CATCHUP_LIVE_ANALYSIS</li>
	 * <li>rollback counts as old</li>
	 * </ul>
	 * Otherwise a rollback job is scheduled, unless one already exists for the commit. For a
	 * {@link RollbackRequestedCommitDescriptor} the rollback job is always scheduled.
	 */
	public void scheduleRollback(CommitDescriptor rollbackToCommit, String rollbackMessage, UUID rollbackId,
			@Nullable JobDescriptor rollbackJob) throws StorageException {
		// A postponed rollback is only recorded in the postponed rollback index with its message
		// and relevant commits; no rollback job is queued and the analysis state is left
		// unchanged.
		if (rollbackShouldBePostponed(rollbackToCommit, rollbackJob)) {
			LOGGER.warn(new RollbackLogMessage("Previous rollback to " + rollbackToCommit + " was postponed for manual "
					+ "inspection", rollbackId));

			PostponedRollbackIndex postponedRollbackIndex = indexLayer.openProjectIndex(internalProjectId,
					PostponedRollbackIndex.class, null);

			postponedRollbackIndex.insertPostponedRollback(rollbackMessage, getRelevantRollbackCommits(rollbackToCommit));
			return;
		}

		// Requested rollbacks are always queued, even if a rollback job for the same commit is
		// already waiting; other rollbacks are deduplicated by trigger name and commit.
		if (rollbackToCommit instanceof RollbackRequestedCommitDescriptor
				|| !jobQueue.existsJobForCommit(RollbackTrigger.class.getName(), rollbackToCommit)) {
			jobQueue.insertJob(new ScheduledJob(idGenerator.getNextId(),
					new JobDescriptor(internalProjectId, publicProjectId, RollbackTrigger.class, rollbackToCommit, rollbackMessage,
							rollbackId)));
			// The analysis state changes only when a rollback job was actually queued.
			progress.setAnalysisState(EAnalysisState.getAnalysisStateAfterRollback(progress.getAnalysisState()));
		}
	}

	/**
	 * Extract particularly interesting commits from a rollback commit. For a {@link RollbackRequestedCommitDescriptor}
	 * these may be multiple commits. Others have only one interesting commit, which is the roll back to one.
	 */
	private static List<CommitDescriptor> getRelevantRollbackCommits(CommitDescriptor rollbackToCommit) {
		if (rollbackToCommit instanceof RollbackRequestedCommitDescriptor) {
			// The scheduling hints may be empty; callers must handle an empty list.
			return ((RollbackRequestedCommitDescriptor) rollbackToCommit).getSchedulingHints();
		} else {
			return Collections.singletonList(rollbackToCommit);
		}
	}

	/**
	 * Postpone rollbacks as detailed in {@link #scheduleRollback(CommitDescriptor, String, UUID, JobDescriptor)}
	 */
	private boolean rollbackShouldBePostponed(CommitDescriptor rollbackToCommit, @Nullable JobDescriptor rollbackJob)
			throws StorageException {
		if (rollbackJob != null && ForceRollbackTrigger.class.getName().equals(rollbackJob.getTriggerName())) {
			return false;
		}

		if (rollbackToCommit instanceof RollbackRequestedCommitDescriptor) {
			/* Some requested rollbacks must be performed right away. */
			if (((RollbackRequestedCommitDescriptor) rollbackToCommit).mayNotBePostponed()) {
				return false;
			}
		}

		List<CommitDescriptor> rollbackCommits = getRelevantRollbackCommits(rollbackToCommit);

		if (rollbackCommits.isEmpty()) {
			/* Rollback is empty. So there's no data to actually roll back. */
			return false;
		}

		if (CollectionUtils.allMatch(rollbackCommits, PreCommitUtils::isPrecommitCommit)) {
			/* Never postpone rollbacks that only contain precommits. */
			return false;
		}

		if (!EnumSet.of(EAnalysisState.LIVE_ANALYSIS, EAnalysisState.CATCHUP_LIVE_ANALYSIS)
				.contains(progress.getAnalysisState())) {
			/* Only postpone rollbacks during live analysis. */
			return false;
		}

		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		int maxHours = RollbackLimitOption.getAgeThresholdHours(serverOptionIndex);

		// The list is known to be non-empty here because of the earlier check, so the minimum
		// always exists.
		long oldestTimestamp = rollbackCommits.stream().mapToLong(CommitDescriptor::getTimestamp).min().orElseThrow();
		// With a threshold of 48 hours, a rollback whose oldest commit is 50 hours old is
		// postponed and one that is 47 hours old is not; the comparison is strict.
		long limitTimestamp = DateTimeUtils.now().minus(Duration.ofHours(maxHours)).toEpochMilli();
		return oldestTimestamp < limitTimestamp;
	}

	/**
	 * Checks whether a job for the given trigger name (and commit, if not <code>null</code>) exists in this project's
	 * job queue or, if requested, among the assigned jobs.
	 */
	public boolean existsJob(String triggerName, CommitDescriptor commitDescriptor, boolean includeAssignedJobs) {
		// Without a commit, any job of the trigger matches. Assigned jobs are only consulted when
		// requested.
		if (commitDescriptor == null) {
			return (includeAssignedJobs && assignedJobs.existsJobForTrigger(triggerName))
					|| jobQueue.existsJobForTrigger(triggerName);
		}
		return (includeAssignedJobs && assignedJobs.existsJobForCommit(triggerName, commitDescriptor))
				|| jobQueue.existsJobForCommit(triggerName, commitDescriptor);
	}

	/** {@link TriggerCache}. */
	public TriggerCache getTriggerCache() {
		return triggerCache;
	}

	/** {@link JobQueue}. */
	public JobQueue getJobQueue() {
		return jobQueue;
	}

	/** {@link ProjectAnalysisProgress}. */
	public ProjectAnalysisProgress getProgress() {
		return progress;
	}

	/** {@link AssignedJobs}. */
	public AssignedJobs getAssignedJobs() {
		return assignedJobs;
	}

	/** {@link InternalProjectId}. */
	public InternalProjectId getInternalProjectId() {
		return internalProjectId;
	}

	/** {@link PublicProjectId}. */
	public PublicProjectId getPublicProjectId() {
		return publicProjectId;
	}

	/** {@link DurableIdGenerator}. */
	public DurableIdGenerator getIdGenerator() {
		return idGenerator;
	}

	/**
	 * Checks whether the delta with the given ID is unused by all scheduled jobs stored in the {@link #assignedJobs}
	 * and {@link #jobQueue}.
	 */
	public boolean isUnusedDelta(long deltaId) {
		return assignedJobs.isUnusedDelta(deltaId) && jobQueue.isUnusedDelta(deltaId);
	}

	/**
	 * Checks whether the virtual store with the given ID is unused by all scheduled jobs stored in the
	 * {@link #assignedJobs} and {@link #jobQueue}.
	 */
	public boolean isUnusedVirtualStore(long virtualStoreId) {
		return assignedJobs.isUnusedVirtualStore(virtualStoreId) && jobQueue.isUnusedVirtualStore(virtualStoreId);
	}

	/**
	 * Extracts the next job that can be assigned to an executor from the managed job queue and adds it to the managed
	 * assigned jobs.
	 */
	public Optional<ScheduledJob> extractAndAssignNextAssignableJob()
			throws TriggerCompilationException, StorageException {
		LOGGER.traceEntry("Trying to find next job for project {}", publicProjectId);

		// The project counts as deleting while any assigned job runs the delete project trigger;
		// the flag is handed to the queue for job selection.
		boolean isDeleting = CollectionUtils.anyMatch(assignedJobs.getAllJobs(),
				job -> DeleteProjectTrigger.class.getName().equals(job.getTriggerName()));

		ScheduledJob nextJob;
		nextJob = jobQueue.extractNextAssignableJob(isDeleting,
				Suppliers.memoize(globalSchedulingData::getOverallAssignedJobs)::get);

		if (nextJob != null) {
			// The job is recorded as assigned before its written stores are reported to the
			// progress.
			assignedJobs.assignJob(nextJob);
			progress.updateWrittenStores(nextJob.getSchedulingCommit(),
					triggerCache.getTrigger(nextJob).getWriteStores(), nextJob);
		}

		LOGGER.trace("Found job {} for project {}", nextJob, publicProjectId);
		return Optional.ofNullable(nextJob);
	}

	/**
	 * Checks whether any assigned or queued job of this project has a non-null scheduling commit. Returns
	 * <code>true</code> if there is such a job or <code>false</code> if there is no such job.
	 */
	public boolean isNonNullSchedulingCommitJobRunningOrReady() {
		return !assignedJobs.getAllNonNullSchedulingCommits().isEmpty() || !jobQueue.getAllNonNullSchedulingCommits()
				.isEmpty();
	}

	/**
	 * Checks whether no job is assigned and none of the queued, non-delayed jobs can be scheduled. Returns
	 * <code>true</code> if this is the case or <code>false</code> otherwise.
	 */
	public boolean isSchedulingDeadlock() throws StorageException {
		// Deadlock means nothing is running and the queue is non-empty, no queued job is waiting
		// for its earliest timestamp, and still no job can be polled.
		if (!assignedJobs.isEmpty()) {
			return false;
		}
		if (jobQueue.isEmpty()) {
			return false;
		}
		if (containsDelayedJobs(jobQueue)) {
			return false;
		}
		try {
			// Polls as if the project is not being deleted and no jobs are assigned anywhere.
			return jobQueue.pollBestJob(false, Collections::emptyList) == null;
		} catch (TriggerCompilationException e) {
			// Compilation failures are wrapped so the method only declares storage exceptions.
			throw new StorageException(e);
		}
	}

	/** Checks if the job queue contains delayed jobs. */
	private boolean containsDelayedJobs(JobQueue jobQueue) {
		long now = System.currentTimeMillis();
		// Jobs scheduled with an earliest timestamp of 0, as scheduleJob uses, never count as
		// delayed.
		return jobQueue.getAllJobs().stream().anyMatch(scheduledJob -> scheduledJob.getEarliestScheduleTimestamp() > now);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Project scheduling helper for project " + internalProjectId;
	}

}
