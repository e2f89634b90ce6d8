package org.solmerio.engine.index.run.scheduling;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.AnalysisTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerType;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Schedules the jobs of a project that do not follow from deltas: the periodic triggers (e.g.
 * repository connectors) on their periods, triggers that run to exhaustion again until they report
 * no more work, the jobs and triggers scheduled from outside (see {@link SchedulerCommunicator}),
 * and, for the maintenance project, the maintenance triggers registered in the
 * {@link PeriodicMaintenanceJobRegistry}.
 */
public class PeriodicJobSupport {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the list of externally scheduled jobs, see {@link SchedulerCommunicator}. */
	private static final String EXTERNAL_JOBS_LIST = "externallyScheduledJobs";

	/** Name of the list of externally started triggers, see {@link SchedulerCommunicator}. */
	private static final String EXTERNAL_TRIGGERS_LIST = "externallyScheduledTriggers";

	/** The project. */
	private final InternalProjectId projectId;

	/** The project's progress index, holding the lists of external jobs and triggers. */
	private final AnalysisProgressIndexBase progressIndex;

	/** The scheduling helper of the project. */
	private final SchedulingHelper schedulingHelper;

	/** The index layer. */
	private final IndexLayer indexLayer;

	/** Number of times each periodic trigger was scheduled (counts warm-up iterations). */
	private final Map<String, Integer> executionCounts = new HashMap<>();

	/** Time (seconds) each periodic trigger was last scheduled. */
	private final Map<String, Long> lastScheduledSeconds = new HashMap<>();

	/** Run-to-exhaustion triggers that reported no more work; they wait for their period. */
	private final Set<String> exhaustedTriggers = new HashSet<>();

	/** Whether the scheduling data of the project is no longer valid (e.g. the project was deleted). */
	private volatile boolean invalid = false;

	/** Constructor. */
	public PeriodicJobSupport(InternalProjectId projectId, AnalysisProgressIndexBase progressIndex,
			SchedulingHelper schedulingHelper, IndexLayer indexLayer) {
		this.projectId = projectId;
		this.progressIndex = progressIndex;
		this.schedulingHelper = schedulingHelper;
		this.indexLayer = indexLayer;
	}

	/** @see #schedulingHelper */
	public SchedulingHelper getSchedulingHelper() {
		return schedulingHelper;
	}

	/** @see #invalid */
	public boolean isInvalid() {
		return invalid;
	}

	/** Marks the scheduling data of the project as invalid; nothing is scheduled any more. */
	public void markInvalid() {
		invalid = true;
	}

	/** Marks the run-to-exhaustion trigger as having no more work until its next period. */
	public void markTriggerAsExhausted(String triggerName) {
		exhaustedTriggers.add(triggerName);
	}

	/** Forgets how often the periodic triggers ran, so that warm-up starts again. */
	public void resetExecutionCounts() {
		executionCounts.clear();
		lastScheduledSeconds.clear();
		exhaustedTriggers.clear();
	}

	/**
	 * Schedules the jobs due at the given tick (seconds since the epoch, 0 for now). With
	 * <code>scheduleAllPeriodicTriggers</code>, all periodic triggers without a job are scheduled
	 * regardless of their periods.
	 */
	public void schedulePeriodicJobs(long tick, boolean scheduleAllPeriodicTriggers) throws StorageException {
		if (invalid) {
			return;
		}
		long nowSeconds = tick > 0 ? tick : System.currentTimeMillis() / 1000;
		scheduleExternalJobs();
		Set<String> externallyStartedTriggers = new HashSet<>(progressIndex
				.<String>createDistributedDurableList(EXTERNAL_TRIGGERS_LIST, projectId, indexLayer.getMessageBroker())
				.getAllAndClear());
		for (AnalysisTrigger trigger : schedulingHelper.getTriggerCache().getPeriodicTriggers()) {
			boolean started = externallyStartedTriggers.contains(trigger.getName());
			if ((started || scheduleAllPeriodicTriggers || isDue(trigger, nowSeconds))
					&& !schedulingHelper.existsJob(trigger.getName(), null, true)) {
				schedulePeriodicTrigger(trigger, nowSeconds, started ? "Started externally" : "Periodic scheduling");
			}
		}
		if (SchedulingConstants.isMaintenance(projectId) && tick > 0) {
			scheduleMaintenanceJobs(tick);
		}
	}

	/** Returns whether the periodic trigger is due at the given time. */
	private boolean isDue(AnalysisTrigger trigger, long nowSeconds) {
		Long lastScheduled = lastScheduledSeconds.get(trigger.getName());
		if (lastScheduled == null) {
			return true;
		}
		if (trigger.isRunToExhaustion() && !exhaustedTriggers.contains(trigger.getName())) {
			return true;
		}
		int executions = executionCounts.getOrDefault(trigger.getName(), 0);
		return nowSeconds - lastScheduled >= trigger.getPeriodSeconds(executions);
	}

	/** Schedules a job of the periodic trigger without commit. */
	private void schedulePeriodicTrigger(AnalysisTrigger trigger, long nowSeconds, String reason) {
		executionCounts.merge(trigger.getName(), 1, Integer::sum);
		lastScheduledSeconds.put(trigger.getName(), nowSeconds);
		exhaustedTriggers.remove(trigger.getName());
		schedulingHelper.scheduleJob(new JobDescriptor(projectId, schedulingHelper.getPublicProjectId(),
				ETriggerType.BLOCK, trigger.getName(), null, trigger.isRollbackRelevant(), reason,
				trigger.isCancelable()));
	}

	/** Moves the jobs scheduled from outside into the queue. */
	private void scheduleExternalJobs() throws StorageException {
		List<JobDescriptor> externalJobs = progressIndex
				.<JobDescriptor>createDistributedDurableList(EXTERNAL_JOBS_LIST, projectId, indexLayer.getMessageBroker())
				.getAllAndClear();
		for (JobDescriptor job : externalJobs) {
			LOGGER.debug("Scheduling external job " + job);
			schedulingHelper.scheduleJob(job);
		}
	}

	/** Schedules the registered maintenance triggers due at the given tick. */
	private void scheduleMaintenanceJobs(long tick) {
		for (Class<? extends MaintenanceTriggerBase> triggerClass : PeriodicMaintenanceJobRegistry.getInstance()
				.getTriggersDueAt(tick)) {
			if (!schedulingHelper.existsJob(triggerClass.getName(), null, true)) {
				schedulingHelper.scheduleJob(new JobDescriptor(projectId, schedulingHelper.getPublicProjectId(),
						triggerClass, null, "Scheduled periodically"));
			}
		}
	}
}
