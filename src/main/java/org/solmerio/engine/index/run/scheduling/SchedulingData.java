package org.solmerio.engine.index.run.scheduling;

import com.google.common.annotations.VisibleForTesting;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class holds the scheduling information for the {@link JobSchedulerBase}
 * and can be updated remotely.
 */
public class SchedulingData {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The message channel via which project invalidation (i.e. project
	 * disconnection) is broadcast.
	 */
	public static final String PROJECT_INVALIDATION_CHANNEL = "project-invalidation";

	/** Maximum interval between two project discovery runs. */
	private static final Duration PROJECT_DISCOVERY_INTERVAL = DurationUtils.ONE_MINUTE;

	/** Maximum interval between two progress reporting runs */
	private static final Duration PROGRESS_REPORTING_INTERVAL = DurationUtils.ONE_SECOND;

	/** Maximum interval between two dead connector check runs */
	private static final Duration DEAD_CONNECTOR_CHECK_INTERVAL = Duration.ofMinutes(10);

	/**
	 * All projects that are currently scheduled and associated scheduling data
	 * (e.g., triggers). The key is the internal ID (i.e. the project name) of
	 * the project.
	 */
	private final Map<InternalProjectId, ProjectSchedulingData> projectData = Collections
			.synchronizedMap(new HashMap<>());

	/** All projects that can be scheduled. Used to cycle over the projects. */
	private final List<ProjectSchedulingData> projectDataList = new ArrayList<>();

	/** The location to use when getting the next project. */
	private int projectDataListIndex = 0;

	/** The index layer used to access project storage and messaging. */
	private final IndexLayer indexLayer;

	/**
	 * The number of workers this scheduling instance supports. This includes
	 * only workers on this instance and not other instances.
	 */
	private final int localWorkerCount;

	/**
	 * The last time (in ms since epoch) when projects were discovered, updated,
	 * or deleted.
	 */
	private long lastProjectDiscoveryTimestamp = 0;

	/**
	 * Guards lastProjectDiscoveryTimestamp. Resetting it to 0 under this lock makes the next
	 * isProjectDiscoveryNeeded call return true.
	 */
	private final Object lastProjectDiscoveryLock = new Object();

	/** Holds the triggers that represent periodic jobs. */
	private final PeriodicSchedulingData periodicSchedulingData;

	/**
	 * The last time (in ms since epoch) when the progress was re-reported.
	 */
	private long lastProgressReportingTimestamp = 0;

	/** Lock for {@link #lastProgressReportingTimestamp} */
	private final Object lastProgressReportingLock = new Object();

	/** The timestamp when the last check for dead connectors was run. */
	private long lastDeadConnectorCheckTimestamp = 0;

	/** Lock for {@link #lastDeadConnectorCheckTimestamp}. */
	private final Object lastDeadConnectorCheckLock = new Object();

	/** Used for creating durable IDs for lists. */
	private final DurableIdGenerator idGenerator;

	/** Matches completed commits with project revisions. */
	private final PerformanceMetricsIndex.CompletedRevisionSupport completedRevisionSupport = new PerformanceMetricsIndex.CompletedRevisionSupport();

	/**
	 * Constructor.
	 */
	public SchedulingData(IndexLayer indexLayer, DurableIdGenerator idGenerator, int localWorkerCount) {
		this(indexLayer, idGenerator, localWorkerCount, new PeriodicSchedulingData());
	}

	/**
	 * Constructor.
	 */
	@VisibleForTesting
	/* package */ SchedulingData(IndexLayer indexLayer, DurableIdGenerator idGenerator, int localWorkerCount,
			PeriodicSchedulingData periodicSchedulingData) {
		this.indexLayer = indexLayer;
		this.idGenerator = idGenerator;
		this.localWorkerCount = localWorkerCount;
		this.periodicSchedulingData = periodicSchedulingData;

		registerProjectDiscoveryListener(indexLayer);

		// Invalidation only marks a known project. Unknown ids are ignored, and nothing is removed
		// from projectData here.
		indexLayer.getMessageBroker().registerListener(PROJECT_INVALIDATION_CHANNEL,
				projectId -> Optional.ofNullable(projectData.get(new InternalProjectId(projectId)))
						.ifPresent(ProjectSchedulingData::markInvalid));
	}

	/** Registers a listener that is invoked when a new project was found. */
	private void registerProjectDiscoveryListener(IndexLayer indexLayer) {
		indexLayer.getMessageBroker().registerListener(SchedulerCommunicator.COMMAND_CHANNEL,
				this::handleSchedulerCommand);

		// Any message on the global project info cache channel resets discovery, whatever its
		// content.
		String aliasChannel = StorageCacheProvider.buildMessageChannelId("__global__",
				ProjectIndex.ProjectInfoCache.class);

		indexLayer.getMessageBroker().registerListener(aliasChannel, command -> {
			// update discovery timestamp, such that the next trigger scheduling run triggers project discovery
			synchronized (lastProjectDiscoveryLock) {
				// A timestamp of 0 always exceeds the interval, so the next check runs discovery.
				lastProjectDiscoveryTimestamp = 0;
			}
		});
	}

	/** Handles the given scheduler command. */
	private void handleSchedulerCommand(String command) {
		Pair<ESchedulerCommand, Object> parsedCommand = SchedulerCommunicator.parseSchedulerCommand(command);

		switch (parsedCommand.getFirst()) {
		case RELOAD:
			// Null means the reload applies to all projects.
			String projectId = (String) parsedCommand.getSecond();
			processReloadSchedulerCommand(projectId);
			break;
		case SET_JOB_READY:
			SetJobReadyParameters parameters = (SetJobReadyParameters) parsedCommand.getSecond();
			processSetJobReadyCommand(parameters.projectId(), parameters.schedulingCommit(),
					parameters.triggerName());
			break;
		default:
			CCSMAssert.fail("Invalid scheduler command '" + command + "'.");
		}
	}

	/** Parameters associated to a set job ready command. */
	public record SetJobReadyParameters(InternalProjectId projectId, CommitDescriptor schedulingCommit,
			String triggerName) {
	}

	/** Processes a set job ready command. */
	private void processSetJobReadyCommand(InternalProjectId projectId, CommitDescriptor schedulingCommit,
			String triggerName) {
		LOGGER.debug("Setting job '{}' on project '{}' at commit '{}' to ready now.", triggerName, projectId,
				schedulingCommit);
		// Unknown projects are ignored; no scheduling data is created for them here.
		ProjectSchedulingData projectSchedulingData = projectData.get(projectId);
		if (projectSchedulingData != null) {
			projectSchedulingData.rescheduleJobNow(triggerName, schedulingCommit);
		}
	}

	/** Processes a scheduler reload command. */
	private void processReloadSchedulerCommand(@Nullable String project) {
		// A null project only forces project discovery, while a known project is just marked for
		// trigger reload. Unknown projects are ignored.
		if (project != null) {
			ProjectSchedulingData projectSchedulingData = projectData.get(new InternalProjectId(project));
			if (projectSchedulingData != null) {
				projectSchedulingData.markForTriggerReload();
			}
		} else {
			// update discovery timestamp, such that the next trigger scheduling run triggers project
			// discovery
			synchronized (lastProjectDiscoveryLock) {
				lastProjectDiscoveryTimestamp = 0;
			}
		}
	}

	/** Returns the scheduling data for a project, and creates it if none exists yet. */
	public ProjectSchedulingData getOrCreateProjectSchedulingData(InternalProjectId projectId)
			throws StorageException, TriggerCompilationException {
		// Fast path without the creation lock. projectData is a synchronized map, so the single
		// read is consistent.
		ProjectSchedulingData result = projectData.get(projectId);
		if (result != null) {
			return result;
		}

		// only then we enter synchronization
		synchronized (creationLock) {
			// double check
			result = projectData.get(projectId);
			if (result != null) {
				return result;
			}

			// If construction throws, nothing is put into the map or the list, and a later call
			// tries again.
			result = new ProjectSchedulingData(projectId, indexLayer, idGenerator, completedRevisionSupport, this);
			// add it to the list that is used for round-robin traversal
			synchronized (projectDataList) {
				this.projectData.put(projectId, result);
				// The list drives round-robin order and snapshots, so every new map entry must
				// also be added here.
				projectDataList.add(result);
			}

			return result;
		}
	}

	/** Used to synchronize the creation of a {@link ProjectSchedulingData} object. */
	private final Object creationLock = new Object();

	/** Runs the given code for all project scheduling data. */
	public void runOnAllProjects(Consumer<ProjectSchedulingData> action) {
		// Iterates over a copy, so the action runs without holding the projectDataList lock and
		// concurrent additions or removals do not disturb the loop.
		List<ProjectSchedulingData> projects = getProjectSchedulingDataSnapshot();

		List<ProjectSchedulingData> secondRun = new ArrayList<>();

		for (ProjectSchedulingData project : projects) {

			if (project.isInvalid()) {
				// this project is not handled further
				continue;
			}

			if (project.isPartiallyLocked()) {
				// partially locked projects are processed only after the rest...
				secondRun.add(project);
			} else {
				action.accept(project);
			}
		}

		// Partially locked projects get the action only after all unlocked ones.
		for (ProjectSchedulingData project : secondRun) {
			if (project.isInvalid()) {
				// ... and we skip them if they were invalidated in the meantime
				continue;
			}

			action.accept(project);
		}
	}

	/**
	 * Checks if project discovery is needed. This is the case if it wasn't
	 * executed in the time defined by
	 * {@link #PROJECT_DISCOVERY_INTERVAL}.
	 */
	public boolean isProjectDiscoveryNeeded() {
		return checkTimeHasPassed(PROJECT_DISCOVERY_INTERVAL, () -> lastProjectDiscoveryTimestamp,
				timestamp -> lastProjectDiscoveryTimestamp = timestamp, lastProjectDiscoveryLock);
	}

	/** Checks if a certain amount of time has passed since a certain action. */
	private static boolean checkTimeHasPassed(Duration amountOfTimePassed, LongSupplier lastTimestampGetter,
			LongConsumer lastTimestampSetter, Object lock) {

		// The time is read before the lock is taken, so a caller that waited may compare a
		// slightly older time.
		long now = System.currentTimeMillis();

		synchronized (lock) {
			// The comparison is strictly greater. With a one-minute interval and a last run at
			// 1000 ms, now = 61000 gives false and 61001 gives true. Only the caller that stores
			// the new timestamp gets true, because later callers see the updated value.
			if (now - lastTimestampGetter.getAsLong() > amountOfTimePassed.toMillis()) {
				lastTimestampSetter.accept(now);
				return true;
			}
			return false;
		}

	}

	/** Returns the information about the periodic jobs. */
	public PeriodicSchedulingData getPeriodicSchedulingData() {
		return periodicSchedulingData;
	}

	/**
	 * Checks if progress reporting is needed. This is the case if it wasn't
	 * executed for a time period of {@link #PROGRESS_REPORTING_INTERVAL}.
	 */
	public boolean isProgressReportingNeeded() {
		return checkTimeHasPassed(PROGRESS_REPORTING_INTERVAL, () -> lastProgressReportingTimestamp,
				timestamp -> lastProgressReportingTimestamp = timestamp, lastProgressReportingLock);
	}

	/** Checks if a check for dead connectors is needed. */
	public boolean isDeadConnectorCheckNeeded() {
		return checkTimeHasPassed(DEAD_CONNECTOR_CHECK_INTERVAL,
				() -> lastDeadConnectorCheckTimestamp,
				timestamp -> lastDeadConnectorCheckTimestamp = timestamp,
				lastDeadConnectorCheckLock);
	}

	/** Updates the last dead connector check to be the current time. */
	public void updateLastDeadConnectorCheckTimesteamp() {
		// This sets the same field isDeadConnectorCheckNeeded compares against, so the next check
		// is postponed by the full interval.
		synchronized (lastDeadConnectorCheckLock) {
			lastDeadConnectorCheckTimestamp = System.currentTimeMillis();
		}
	}

	/** Returns the number of projects that are currently managed. */
	public int getProjectCount() {
		return projectData.size();
	}

	/**
	 * This method tries to find a new project to work on.
	 * <p>
	 * Projects are returned in a round-robin fashion, i.e. every project is
	 * returned before any project gets returned twice (skipped projects are
	 * ignored).
	 */
	public Optional<ProjectSchedulingData> getNextUnlockedProject(ProjectSchedulingFilter schedulingFilter,
			boolean firstCall) {

		LOGGER.traceEntry("Get next unlocked project. SchedulingMode: {} First call: {}",
				schedulingFilter.getSchedulingMode(), firstCall);

		// Only a first call can return the maintenance project, and only while it is below its
		// worker share.
		if (firstCall && projectData.containsKey(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID)) {
			ProjectSchedulingData maintenanceProject = projectData
					.get(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID);

			if (shouldPreferMaintenanceJobs(maintenanceProject, schedulingFilter)) {
				// maintenance jobs are preferred on the first call
				LOGGER.trace("Exit with: {}", maintenanceProject::getPublicProjectId);
				return Optional.of(maintenanceProject);
			}
		}

		synchronized (projectDataList) {
			// sanity check
			if (projectDataListIndex >= projectDataList.size()) {
				// The list may have shrunk since the last call through synchronizeProjects or
				// invalidateProject. An empty list also leaves the index at 0.
				projectDataListIndex = 0;
			}

			// circle over all projects to find the next one to schedule
			int i = 0;
			// i counts inspected projects, so each one is tried at most once per call. An empty
			// list skips the loop and never reaches the modulo.
			while (i < projectDataList.size()) {
				ProjectSchedulingData result = projectDataList.get(projectDataListIndex);
				// The index advances before checking, so the next call starts after this project.
				// For example, with 3 projects index 2 wraps to 0.
				projectDataListIndex = (projectDataListIndex + 1) % projectDataList.size();

				LOGGER.trace("Trying project {}", result::getPublicProjectId);

				if (!schedulingFilter.isSchedulable(result.getInternalProjectId())) {
					i++;
					LOGGER.trace("Project {} not schedulable by filter", result::getPublicProjectId);
					continue;
				}

				boolean partiallyLocked = result.isPartiallyLocked();
				// Locked or invalid projects are skipped, but the index still moves past them.
				if (!partiallyLocked && !result.isInvalid()) {
					return LOGGER.traceExit("Exit with: {}", Optional.of(result));
				}

				LOGGER.trace("Project {} not schedulable because partiallyLocked ({}) or invalid",
						result::getPublicProjectId, () -> partiallyLocked);

				i++;
			}
		}

		return LOGGER.traceExit("Unable to find unlocked project: {}", Optional.empty());
	}

	/** Checks if maintenance jobs should preferably be scheduled. */
	private boolean shouldPreferMaintenanceJobs(ProjectSchedulingData maintenanceProject,
			ProjectSchedulingFilter filter) {
		if (maintenanceProject.isPartiallyLocked()
				|| !filter.isSchedulable(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID)) {
			return false;
		}

		// The limit is half the local workers and at least one. For example, 5 workers allow 2
		// maintenance jobs, 1 worker allows 1, and 0 workers still allow 1.
		int runningMaintenanceProjects = maintenanceProject.getAssignedJobCount();

		// allow half of the workers to take maintenance jobs.
		int maxMaintenanceJobs = Math.max(/* at least one worker */ 1, localWorkerCount / 2);

		// now check if we have not yet reached the limit for maintenance
		// allocation
		return runningMaintenanceProjects < maxMaintenanceJobs;
	}

	/**
	 * Attaches or removes projects such that the given set of expected projects
	 * is covered by the known projects.
	 */
	public void synchronizeProjects(Set<InternalProjectId> expectedProjects)
			throws StorageException, TriggerCompilationException {
		// Projects whose schema is not yet committed are not created now. Existing entries for
		// them are kept.
		for (InternalProjectId projectId : expectedProjects) {
			if (isProjectReady(projectId)) {
				// trigger creation for this project
				getOrCreateProjectSchedulingData(projectId);
			}
		}

		// remove old projects from the list
		synchronized (projectDataList) {
			for (ProjectSchedulingData projectEntry : projectDataList) {
				if (!expectedProjects.contains(projectEntry.getInternalProjectId())) {
					// Entries are removed from the map while iterating the list, not the map, so
					// the iteration is not disturbed.
					projectData.remove(projectEntry.getInternalProjectId());
				}
			}
			projectDataList.clear();
			// The list is rebuilt in the map's iteration order, so the round-robin position may
			// shift after a sync.
			projectDataList.addAll(projectData.values());
		}
	}

	/**
	 * Checks if the project is fully committed. This is done by checking the
	 * existence of the index schema entry in the _meta store.
	 */
	private boolean isProjectReady(InternalProjectId projectId) throws StorageException {
		if (SchedulingConstants.isMaintenance(projectId)) {
			// these are used for internal maintenance, so they are ready...
			return true;
		}

		// A project counts as ready once its _meta store holds an entry keyed by the IndexSchema
		// class name.
		return indexLayer.openRawProjectStorageSystem(projectId).openStore("_meta")
				.get(StringUtils.stringToBytes(IndexSchema.class.getName())) != null;
	}

	/**
	 * Returns true if there are currently any analysis jobs (i.e. non-periodic jobs) scheduled. This includes jobs
	 * that are already assigned to workers as well as jobs that are scheduled but not yet assigned to any worker.
	 */
	public boolean hasNonperiodicJobsScheduled() throws TriggerCompilationException {
		for (ProjectSchedulingData project : getProjectSchedulingDataSnapshot()) {
			// Assigned jobs count too, so a project with an empty queue but running jobs still
			// returns true.
			if (project.getAssignedJobCount() > 0 || project.hasNonperiodicJobsScheduled()) {
				return true;
			}
		}
		return false;
	}

	/** Returns the overall size of the job queues of all projects (i.e. jobs that are scheduled but not yet assigned). */
	public int getOverallJobQueueSize() {
		return getProjectSchedulingDataSnapshot().stream()
				.mapToInt(ProjectSchedulingData::getJobQueueSize).sum();
	}

	/** Returns the overall list of assigned jobs for all projects. */
	public List<JobDescriptor> getOverallAssignedJobs() {
		List<JobDescriptor> assignedJobs = new ArrayList<>();
		for (ProjectSchedulingData projectSchedulingData : getProjectSchedulingDataSnapshot()) {
			assignedJobs.addAll(projectSchedulingData.getAssignedJobs());
		}
		return assignedJobs;
	}

	/**
	 * Returns a snapshot of the project scheduling data objects. This should be used instead of {@link #projectDataList} whenever a stable
	 * list is required.
	 */
	private List<ProjectSchedulingData> getProjectSchedulingDataSnapshot() {
		synchronized (projectDataList) {
			// The copy is taken under the list lock, so callers may iterate it without further
			// locking.
			return new ArrayList<>(projectDataList);
		}
	}

	/** Returns the {@link PerformanceMetricsIndex.CompletedRevisionSupport} */
	public PerformanceMetricsIndex.CompletedRevisionSupport getCompletedRevisionSupport() {
		return completedRevisionSupport;
	}

	/** Invalidates all the data in the scheduler for the given project */
	public void invalidateProject(InternalProjectId projectId) {
		synchronized (projectDataList) {
			// The list entry is removed only if the map held the project.
			if (projectData.remove(projectId) != null) {
				projectDataList.removeIf(projectData -> projectId.equals(projectData.getInternalProjectId()));
			}
		}
		// Resetting to 0 forces discovery on the next isProjectDiscoveryNeeded call.
		synchronized (lastProjectDiscoveryLock) {
			lastProjectDiscoveryTimestamp = 0;
		}
	}
}
