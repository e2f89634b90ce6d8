package org.solmerio.engine.service.index;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.JobQueue;
import org.solmerio.engine.index.run.scheduling.ScheduledJob;
import org.solmerio.engine.index.run.worker.WorkerClusterStatus;
import org.solmerio.engine.index.run.worker.WorkerClusterStatus.WorkerThreadStatus;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.run.worker.WorkerThread;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Service that returns data on the system state. */
@Path("api/execution-status")
public class ExecutionStatusService extends ApiBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Merges multiple sources to a list of {@link WorkerGroupStatus}. */
	@GET
	@Operation(summary = "Get worker status", description = "Retrieves the worker status info.", tags = {
			"System" })
	@Path("workers")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public List<WorkerGroupStatus> getWorkerStatus() throws StorageException {
		// One status per worker cluster. Revision data is added in a second pass, once all groups
		// exist.
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class);

		List<WorkerGroupStatus> result = new ArrayList<>();
		for (WorkerClusterStatus clusterStatus : workerIndex.getWorkerClusterStatusAccess().listAll()) {
			result.add(new WorkerGroupStatus(clusterStatus));
		}
		for (WorkerGroupStatus workerGroupStatus : result) {
			for (WorkerStatus worker : workerGroupStatus.workers) {
				// A StorageException here aborts the whole request, not just this worker.
				appendRevisionInfo(worker);
			}
		}
		// Sorting compares process IDs as strings, so "10" comes before "9".
		result.sort(Comparator.comparing(WorkerGroupStatus::getProcessId));
		return result;
	}

	/** Merges multiple sources to a list of {@link JobDescriptor}s. */
	@GET
	@Path("queue")
	@Operation(summary = "Get job queue", description = "Retrieves the entire job queue from all projects.", tags = {
			"System" })
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public List<JobDescriptor> extractJobQueue() throws StorageException {
		return extractJobQueue(serviceInfo);
	}

	/**
	 * Merges the job queues of all projects that are not being deleted or reanalyzed to a list of
	 * {@link JobDescriptor}s.
	 */
	public static List<JobDescriptor> extractJobQueue(IMelnevoServiceInfo serviceInfo) throws StorageException {
		// Static so it can be called with any service info, not only from this endpoint. Projects
		// that are null or being deleted or reanalyzed are skipped. A storage failure in one
		// project is logged and skipped, so the result may be partial.
		List<JobDescriptor> jobQueue = new ArrayList<>();
		List<ProjectInfo> allProjects = serviceInfo.getIndexLayer().openProjectIndex().getAllProjectInfos();
		for (ProjectInfo project : allProjects) {
			if (project == null || project.isDeletingOrReanalyzing()) {
				continue;
			}
			try {
				ProjectAnalysisProgressIndex projectProgressIndex = serviceInfo
						.getIndexLayer()
						.openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class, project);
				// The set name is derived from JobQueue's simple class name. Renaming that class
				// changes which set is read here.
				DurableSet<ScheduledJob> jobs = projectProgressIndex.createLocalDurableSet(JobQueue.class
						.getSimpleName());

				// Each job is copied with the project's primary public ID, whatever ID the stored
				// job carries.
				jobs.stream().map(ScheduledJob::getJob)
						.forEach(job -> jobQueue.add(job.copyWithNewPublicProjectId(project.getPrimaryPublicId())));
			} catch (StorageException e) {
				LOGGER.error(e);
			}
		}
		return jobQueue;
	}

	/**
	 * Append Repository Identifier and Revision to the Worker Status
	 */
	private void appendRevisionInfo(WorkerStatus worker) throws StorageException {
		// Workers without a commit get no repository identifier or revision. A commit without a
		// project ID fails the assertion.
		if (worker.commit != null) {
			CCSMAssert.isNotNull(worker.projectId, "No project ID set for worker with commit: " + worker.commit);

			IndexLayer indexLayer = getIndexLayer();
			Optional<InternalProjectId> internalProjectId = indexLayer.openProjectIndex()
					.tryResolveToInternalId(worker.projectId);
			if (internalProjectId.isEmpty()) {
				// the project may have been deleted between reading the project ID and here
				return;
			}

			RepositoryLogIndex logIndex = indexLayer
					.openProjectIndex(internalProjectId.get(), RepositoryLogIndex.class, null);
			RepositoryLogEntryAggregate logEntry = logIndex.getEntry(worker.commit);
			// Without a log entry, repositoryIdentifier and revision stay null.
			if (logEntry != null) {
				worker.appendRevisionData(logEntry.toAggregateLogEntryWithPrimaryRepository());
			}
		}
	}

	/** Local DTO class that holds information on one worker-group */
	@ExportToTypeScript
	private static class WorkerGroupStatus {

		/** The process-id of the worker group. */
		@JsonProperty("processId")
		private final String processId;

		/** The list of workers in this worker group. */
		@JsonProperty("workers")
		private final List<WorkerStatus> workers = new ArrayList<>();

		/** The utilization of this worker group. */
		@JsonProperty("utilization")
		private final double utilization;

		/** The size of the shared job queue in this worker group */
		@JsonProperty("jobQueueSize")
		private final int jobQueueSize;

		/** Constructor. */
		private WorkerGroupStatus(WorkerClusterStatus clusterStatus) {
			processId = clusterStatus.getProcessId();
			// With zero workers, the load is divided by 1 instead of by zero.
			utilization = clusterStatus.getWorkerLoad() / Math.max(1, clusterStatus.getWorkerCount());
			jobQueueSize = clusterStatus.getJobQueueSize();

			// Two passes are needed. A supporter may be listed before the worker it supports, so
			// the map and the supporter counts must be complete before any entry is built.
			Map<String, WorkerThreadStatus> threadStatusByWorkerId = new HashMap<>();
			CounterSet<String> supportersByWorkerId = new CounterSet<>();
			for (WorkerThreadStatus threadStatus : clusterStatus.getThreadStatuses()) {
				threadStatusByWorkerId.put(threadStatus.getWorkerId(), threadStatus);

				if (threadStatus.getSupportedWorker() != null) {
					// Counts, per supported worker ID, how many threads support it.
					supportersByWorkerId.inc(threadStatus.getSupportedWorker());
				}
			}

			for (WorkerThreadStatus threadStatus : clusterStatus.getThreadStatuses()) {
				if (threadStatus.getSupportedWorker() == null) {
					// no supported worker, so we add a direct entry
					WorkerStatus workerStatus = new WorkerStatus(threadStatus,
							supportersByWorkerId.getValue(threadStatus.getWorkerId()));
					workers.add(workerStatus);
				} else {
					// This worker is supporting another one
					// Lookup data for supported worker and add entry
					WorkerStatus supportingWorkerStatus = new WorkerStatus(threadStatus,
							threadStatusByWorkerId.get(threadStatus.getSupportedWorker()));
					workers.add(supportingWorkerStatus);
				}
			}
		}

		private String getProcessId() {
			return processId;
		}

	}

	/** Local DTO class that holds information on one worker. */
	@ExportToTypeScript
	private static class WorkerStatus {

		/** The worker-id of the worker. */
		@JsonProperty("workerId")
		private final String workerId;

		/** Number of milliseconds of the currently running job */
		@JsonProperty("jobRuntime")
		private final long jobRuntime;

		/** The project id of the worker if known. */
		@JsonProperty("primaryProjectId")
		private final @Nullable PublicProjectId projectId;

		/** The name of the job currently executed by the worker if available. */
		@JsonProperty("taskName")
		private final @Nullable String taskName;

		/** The commit-descriptor of the job currently executed by the worker if available. */
		@JsonProperty("commit")
		private final @Nullable CommitDescriptor commit;

		/** The identifier of the repository with which this data is associated if any. */
		@JsonProperty("repositoryIdentifier")
		private @Nullable String repositoryIdentifier;

		/** The revision field of this commit if it is available. */
		@JsonProperty("revision")
		private @Nullable String revision;

		/**
		 * Number of other workers supporting this worker.
		 * <p>
		 * This field is only set for workers that do not support another worker; otherwise it is zero.
		 */
		@JsonProperty("additionalWorkers")
		private final int additionalWorkers;

		/**
		 * Optional worker that is supported by this worker.
		 * <p>
		 * This field is only set for workers that support another worker.
		 */
		@JsonProperty("supportedWorker")
		private final @Nullable String supportedWorker;

		/** Constructor for entries without supported workers */
		public WorkerStatus(WorkerThreadStatus threadStatus, int additionalWorkers) {
			// Project, task and commit come from this thread. The supported worker stays null.
			this(threadStatus, threadStatus.getWorkerId(), threadStatus.getStartTimestamp(), null, additionalWorkers);
		}

		/** Constructor for entries with supported workers */
		public WorkerStatus(WorkerThreadStatus threadStatus, WorkerThreadStatus supportedThreadStatus) {
			// Project, task and commit come from the supported thread. The ID, start time and
			// supported-worker name come from the supporting thread, and the supporter count is
			// always 0.
			this(supportedThreadStatus, threadStatus.getWorkerId(), threadStatus.getStartTimestamp(),
					threadStatus.getSupportedWorker(), 0);
		}

		/** Constructor. */
		private WorkerStatus(WorkerThreadStatus threadStatus, String workerId, long startTimestamp, @Nullable String supportedWorker,
							 int additionalWorkers) {
			this.workerId = workerId;
			// Runtime is measured against the server clock when the status is built. A start 1500
			// ms ago gives 1500.
			this.jobRuntime = System.currentTimeMillis() - startTimestamp;
			this.projectId = threadStatus.getProjectId();
			// Administrative phase names are reported as no task, the same as a null task name.
			if (threadStatus.getTaskName() == null || WorkerThread.isAdministrativePhaseName(threadStatus.getTaskName())) {
				this.taskName = null;
			} else {
				this.taskName = threadStatus.getTaskName();
			}
			this.commit = threadStatus.getCommit();
			this.supportedWorker = supportedWorker;
			this.additionalWorkers = additionalWorkers;
		}

		/** Adds repository identifier and repository specific revision from a log entry. */
		private void appendRevisionData(RepositoryLogEntry logEntry) {
			// Called only after construction, which is why these two fields are not final.
			this.repositoryIdentifier = logEntry.getRepositoryIdentifier();
			this.revision = logEntry.getRevision();
		}
	}
}
