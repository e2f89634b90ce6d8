package org.solmerio.engine.index.run.scheduling;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.core.trigger.ITrigger;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgress;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores all variable data that the scheduling algorithms make use of on a per-project basis.
 */
public class ProjectSchedulingData {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	private final SchedulingHelper schedulingHelper;
	private final PeriodicJobSupport periodicJobSupport;
	private final ProjectProgressPublisher progressPublisher;
	/**
	 * Volatile so that isPartiallyLocked can read the counter without holding the scheduling lock.
	 */
	private volatile int lockCount;
	/**
	 * Set by markForTriggerReload without any lock. It is only read and cleared inside
	 * runWithSchedulingHelper while the scheduling lock is held.
	 */
	private volatile boolean needsTriggerReload = false;

	private final IndexLayer indexLayer;

	/** Constructs a new instance for the given project. */
	ProjectSchedulingData(InternalProjectId projectId, IndexLayer indexLayer,
			DurableIdGenerator idGenerator,
			PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport, SchedulingData globalSchedulingData)
			throws StorageException, TriggerCompilationException {

		this.indexLayer = indexLayer;

		TriggerCache triggerCache = new TriggerCache(projectId, indexLayer);

		PerformanceIndexBase performanceIndex = indexLayer.openPerformanceIndex(projectId);
		AnalysisProgressIndexBase progressIndex = indexLayer.openProgressIndex(projectId);

		CommitDescriptorIndex commitDescriptorIndex = indexLayer.openCommitDescriptorIndex(projectId);
		BranchAnalysisStateIndex branchAnalysisStateIndex = indexLayer.openBranchAnalysisStateIndex(projectId);

		ProjectAnalysisProgress progress =
				new ProjectAnalysisProgress(performanceIndex, progressIndex, projectId, indexLayer);
		AssignedJobs assignedJobs = new AssignedJobs(progressIndex);
		JobQueue jobQueue = new JobQueue(progressIndex, commitDescriptorIndex, triggerCache, assignedJobs);

		// jobs that were assigned before are put back into the queue
		for (ScheduledJob job : assignedJobs.getAllJobs()) {
			assignedJobs.removeJob(job);
			jobQueue.insertJob(job);
		}

		schedulingHelper =
				new SchedulingHelper(projectId, indexLayer, jobQueue, assignedJobs,
						triggerCache, progress, idGenerator, globalSchedulingData);
		periodicJobSupport = new PeriodicJobSupport(projectId, progressIndex, schedulingHelper, indexLayer);
		progressPublisher = new ProjectProgressPublisher(completedRevisionSupport, branchAnalysisStateIndex, assignedJobs, jobQueue, progress);
	}
	
	/**
	 * Runs the given action with the scheduling helper. The action is run in a synchronized block to ensure mutual
	 * exclusion with other calls to this method. The action is guaranteed to run with up-to-date trigger cache.
	 */
	public void runWithSchedulingHelper(Consumer<SchedulingHelper> action) {
		// The schedulingHelper instance is the project's scheduling lock. Every other method here
		// that touches the queue synchronizes on the same object.
		synchronized (schedulingHelper) {
			lockCount++;
			// Runs after the lock is taken and before the action, so the action always sees the
			// reloaded triggers.
			reloadTriggersIfNeeded();
			try {
				action.accept(schedulingHelper);
			} finally {
				lockCount--;
			}
		}
	}

	/**
	 * Runs the given action with the periodic job support. This performs the same synchronization guarantees as
	 * {@link #runWithSchedulingHelper(Consumer)}, but it also locks the periodic job support for the duration of the
	 * action.
	 */
	public void runWithPeriodicJobSupport(Consumer<PeriodicJobSupport> action) {
		// Lock order is always the scheduling helper first, then periodicJobSupport (see also
		// reloadTriggersIfNeeded). Keeping this order everywhere avoids acquiring the two locks in
		// opposite orders.
		runWithSchedulingHelper(ignored -> {
			synchronized (periodicJobSupport) {
				action.accept(periodicJobSupport);
			}
		});
	}

	/**
	 * Runs the given action with the project progress publisher. This performs the same synchronization guarantees as
	 * {@link #runWithSchedulingHelper(Consumer)}, but it also locks the progress publisher for the duration of the
	 * action.
	 */
	public void runWithProjectProgressPublisher(Consumer<ProjectProgressPublisher> action) {
		runWithSchedulingHelper(ignored -> {
			synchronized (progressPublisher) {
				action.accept(progressPublisher);
			}
		});
	}

	/**
	 * Checks if any connectors are stuck and schedules a rollback. A connector is considered dead if a commit tree node
	 * is in state scheduled but no job exists for its commit in the job queue.
	 */
	public void runDeadConnectorCheck() throws StorageException {
		// Maintenance projects are never checked.
		if (EFeatureToggle.DISABLE_DEAD_CONNECTOR_CHECK.isEnabled()
				|| SchedulingConstants.isMaintenance(getInternalProjectId())) {
			return;
		}

		// nothing to do if a scheduling commit job is running or ready and there is no scheduling deadlock
		synchronized (schedulingHelper) {
			if (schedulingHelper.isNonNullSchedulingCommitJobRunningOrReady() &&
					!schedulingHelper.isSchedulingDeadlock()) {
				return;
			}
		}

		Map<String, Long> rollbackMap = new HashMap<>();
		Set<String> storesWithDeadEntries = new HashSet<>();

		IndexUtils.listCommitTrees(indexLayer.openProjectStorageSystem(getInternalProjectId()))
				.forEach((storeName, commitTree) -> {
					for (CommitTreeNode node : commitTree.getAllNodes()) {
						// Only nodes that are SCHEDULED and have an adjusted timestamp are
						// expected to have a queued job.
						boolean jobShouldBeScheduled = node.getState() == ECommitTreeNodeState.SCHEDULED
								&& node.getAdjustedTimestamp().isPresent();
						synchronized (schedulingHelper) {
							if (jobShouldBeScheduled
									&& !schedulingHelper.getJobQueue().existsJobForCommit(
											node.getAdjustedCommitDescriptor())) {
								// The rollback target per branch is one before the earliest dead node.
								// For example, dead nodes at 100 and 80 on one branch give 79.
								rollbackMap.merge(node.getBranchName(),
										node.getAdjustedTimestamp().getAsLong() - 1, Math::min);
								storesWithDeadEntries.add(storeName);
							}
						}
					}
				});

		// A scheduling deadlock can add entries even when no dead store was found. The reason text
		// then reports the deadlock instead.
		updateRollbackCommitsFromPreAnnouncements(rollbackMap);
		// Nothing is rolled back when neither dead nodes nor deadlock pre-announcements were
		// found.
		if (rollbackMap.isEmpty()) {
			return;
		}

		scheduleRollbackForDeadStores(rollbackMap, storesWithDeadEntries);
	}

	private void scheduleRollbackForDeadStores(Map<String, Long> rollbackMap, Set<String> storesWithDeadEntries) throws StorageException {
		String reason = computeReasonForRollback(rollbackMap, storesWithDeadEntries);
		RollbackRequestedCommitDescriptor schedulingCommit = new RollbackRequestedCommitDescriptor(
				CollectionUtils.map(rollbackMap.entrySet(),
						entry -> new CommitDescriptor(entry.getKey(), entry.getValue())),
				reason);

		synchronized (schedulingHelper) {
			schedulingHelper.scheduleRollback(schedulingCommit, reason, schedulingCommit.getRollbackId());
		}
	}

	private static String computeReasonForRollback(Map<String, Long> rollbackMap, Set<String> storesWithDeadEntries) {
		// A non-empty store set means dead connectors caused at least part of the rollback. An
		// empty set means only pre-announcements did.
		if (!storesWithDeadEntries.isEmpty()) {
			return "Detected dead repository connectors in "
					+ StringUtils.concat(storesWithDeadEntries, ", ");
		} else {
			return "Scheduling deadlock detected. Pre-announcements: "
					+ StringUtils.toString(rollbackMap);
		}
	}

	/**
	 * If a scheduling deadlock is detected, updates the rollback map with the first pre-announcements per branch.
	 */
	private void updateRollbackCommitsFromPreAnnouncements(Map<String, Long> rollbackMap) throws StorageException {
		synchronized (schedulingHelper) {
			if (schedulingHelper.isSchedulingDeadlock()) {
				for (Map.Entry<String, Long> entry : schedulingHelper.getJobQueue().getFirstPreAnnouncementsByBranch().entrySet()) {
					// Same rule as for dead nodes: one before the earliest pre-announcement,
					// merged with any earlier target already in the map.
					rollbackMap.merge(entry.getKey(), entry.getValue() - 1, Math::min);
				}
			}
		}
	}

	/**
	 * Causes the trigger cache to update and then schedules the periodic jobs, if a trigger reload has been requested.
	 */
	private void reloadTriggersIfNeeded() {
		if (needsTriggerReload) {
			// The flag is cleared before reloading, so a reload requested while this one runs is
			// kept for the next lock acquisition.
			needsTriggerReload = false;
			schedulingHelper.getTriggerCache().reload();
			synchronized (periodicJobSupport) {
				try {
					// A storage failure here is only logged. The caller's action still runs
					// afterwards.
					periodicJobSupport.schedulePeriodicJobs(0, false);
				} catch (StorageException e) {
					// just log and ignore
					LOGGER.error("Had to skip periodic job scheduling due to storage issues!", e);
				}
			}

		}
	}

	/**
	 * Returns true if the lock has been acquired as part of running {@link #runWithSchedulingHelper(Consumer)}. May
	 * return false between acquisition of the scheduling lock in this class and the point where the lock counter is
	 * incremented.
	 */
	public boolean isPartiallyLocked() {
		// A plain read of the volatile counter, so the result is a snapshot that may change
		// immediately.
		return lockCount > 0;
	}

	/**
	 * Marks this instance as needing a trigger reload. This will be done before the next acquisition of the scheduling
	 * lock.
	 */
	public void markForTriggerReload() {
		needsTriggerReload = true;
	}

	/** Returns the internal id for the project this instance is for. */
	public InternalProjectId getInternalProjectId() {
		return schedulingHelper.getInternalProjectId();
	}

	/** Returns the public id for the project this instance is for. */
	public PublicProjectId getPublicProjectId() {
		return schedulingHelper.getPublicProjectId();
	}

	/**
	 * Returns the number of currently assigned jobs. This returns a snapshot of the state and may be obsolete by the
	 * time the output is received.
	 */
	public int getAssignedJobCount() {
		return schedulingHelper.getAssignedJobs().size();
	}

	/**
	 * Returns the list of all currently assigned jobs. This returns a snapshot of the state and may be obsolete by the
	 * time the output is received.
	 */
	public List<JobDescriptor> getAssignedJobs() {
		// Not synchronized on the scheduling lock; the list reflects the assigned jobs at the time
		// of the call.
		return schedulingHelper.getAssignedJobs().getAllJobs()
				.stream().map(ScheduledJob::getJob).toList();
	}

	/**
	 * Returns the number of jobs currently queued for assignment. This returns a snapshot of the state and may be
	 * obsolete by the time the output is received.
	 */
	public int getJobQueueSize() {
		return schedulingHelper.getJobQueue().size();
	}

	/**
	 * Returns true if non-periodic jobs currently are scheduled.
	 */
	boolean hasNonperiodicJobsScheduled() throws TriggerCompilationException {
		synchronized (schedulingHelper) {
			// Returns on the first non-periodic job found. An empty queue yields false.
			for (ScheduledJob job : schedulingHelper.getJobQueue().getAllJobs()) {
				ITrigger trigger = schedulingHelper.getTriggerCache().getTrigger(job);

				if (!trigger.isPeriodic()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "Project scheduling data for project " + schedulingHelper.getInternalProjectId();
	}
	
	public TriggerCache getTriggerCache() {
		return schedulingHelper.getTriggerCache();
	}

	/** Checks if this has been marked as being invalid. */
	public boolean isInvalid() {
		return periodicJobSupport.isInvalid();
	}

	/**
	 * Marks this as invalid.
	 */
	public void markInvalid() {
		periodicJobSupport.markInvalid();
	}

	/** Uses the job queue to find the job for the given commit, then reschedules it. */
	public void rescheduleJobNow(String triggerName, CommitDescriptor schedulingCommit) {
		synchronized (schedulingHelper) {
			// Only one job matching the trigger name is rescheduled, even if several exist for the
			// commit. Objects.equals tolerates a null trigger name.
			schedulingHelper.getJobQueue()
					.getJobsForCommit(schedulingCommit)
					.stream()
					.filter(job -> Objects.equals(triggerName, job.getTriggerName()))
					.findAny()
					.ifPresent(scheduledJob -> {
						// The job is rescheduled only if the queue actually removed it, so a job
						// is never re-added from outside the queue.
						if (schedulingHelper.getJobQueue().removeJob(scheduledJob)) {
							// A timestamp of 0 means no earliest schedule time, so the copy is due
							// immediately. It keeps the same id and so equals the removed job.
							ScheduledJob jobToReschedule = ScheduledJob
									.copyWithRescheduleTimestamp(scheduledJob, 0L);
							schedulingHelper.rescheduleJob(jobToReschedule);
						}
					});
		}
	}
}
