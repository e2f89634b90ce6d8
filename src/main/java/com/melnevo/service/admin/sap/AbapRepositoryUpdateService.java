package com.melnevo.service.admin.sap;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.repository.sap.abapsystem.AbapIncrementalSynchronizeTrigger;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;
import com.melnevo.index.sap.SapSystemUpdate;
import com.melnevo.index.sap.SapSystemUpdateIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service to initiate incremental synchronize of ABAP changes.
 */
@Path("api/sap-sysid-projects/{sysid}")
public class AbapRepositoryUpdateService extends ApiBase {

	/**
	 * Resolves the SAP connection configured for the projects with the given SAP
	 * system ID. If no update is yet in progress for this configuration, an update
	 * is registered and, unless the server is in shadow mode, started in the
	 * background.
	 *
	 * @return The UUID that identifies the update.
	 */
	@POST
	@Path("/update")
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@Operation(summary = "Synchronize ABAP projects",
			description = "Incrementally synchronizes all ABAP projects with the given sap system id configured.",
			tags = "Project",
			responses = {@ApiResponse(responseCode = "500", description = "SAP system id is not configured.")
			})
	@RequiresNoPermission
	public String updateAbapProjects(
			@Parameter(
					description = "The id of the SAP Netweaver system, which shall be configured under `Project Options` or the 'Global SAP Settings'.")
			@PathParam("sysid") String sapSystemId) throws StorageException {
		// Throws SapSystemIdNotFoundException when no project visible to the caller uses this
		// system id, and HTTP 500 when those projects resolve to zero or several connections. Both
		// checks run before the lock below is taken.
		String configurationId = getConfigurationId(sapSystemId);

		SapSystemUpdateIndex sapSystemUpdateIndex = openGlobalIndex(SapSystemUpdateIndex.class);

		// The class-wide lock makes the check and the registration atomic within this JVM.
		// Concurrent requests for one configuration then share a single update ID instead of
		// registering and scheduling twice.
		synchronized (SapSystemUpdateIndex.class) {
			Optional<String> updateId = sapSystemUpdateIndex.getUpdateId(configurationId);

			// Only the first request registers. Later requests get the ID of the update already on
			// record for this configuration.
			if (updateId.isEmpty()) {
				updateId = Optional.of(sapSystemUpdateIndex.registerSapSystemUpdate(configurationId));
				// In shadow mode the update is still registered, so the caller gets an ID. It is
				// then marked canceled at once and no job is scheduled, so polling it reports
				// false.
				if (ShadowModeOption.isShadowModeEnabled(getGlobalStorageSystem())) {
					sapSystemUpdateIndex.setStateToCanceled(configurationId, updateId.get());
				} else {
					scheduleAbapUpdateTrigger(configurationId);
				}
			}

			// Never empty here: the ID was either found or just registered.
			return updateId.get();
		}
	}

	/**
	 * Checks the status of the update initiated with the given update ID. Returns
	 * <code>true</code>, if at least one relevant ABAP change of a scheduled
	 * project is not integrated yet.
	 *
	 * @param sapSystemId The SAP system id of the synchronized projects.
	 * @param updateId    The ID identifying the update initiated via
	 *                    {@link #updateAbapProjects}.
	 * @return Whether relevant ABAP changes are still being synchronized.
	 */
	@GET
	@Path("/is-updating/{updateid}")
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@Operation(summary = "Checks if any relevant ABAP project is updating",
			description = "Checks if any ABAP project with a configured SAP system id relative "
					+ "to the given update id (to allow multiple update requests) is currently updating.",
			tags = "Project",
			responses = {@ApiResponse(responseCode = "500", description = "SAP system id is not configured.")
			})
	@RequiresNoPermission
	public boolean areAbapProjectsUpdating(
			@Parameter(description = "SAP system id.") @PathParam("sysid") String sapSystemId,
			@Parameter(description = "Update UUID.") @PathParam("updateid") String updateId)
			throws StorageException {
		SapSystemUpdateIndex sapSystemUpdateIndex = openGlobalIndex(SapSystemUpdateIndex.class);

		String configurationId = getConfigurationId(sapSystemId);
		// Looked up by configuration ID, the same key used at registration, so an update ID
		// registered under a different configuration gives 404.
		SapSystemUpdate sapSystemUpdate = getUpdateState(configurationId, updateId, sapSystemUpdateIndex);

		// Projects this filter reports as not schedulable are skipped below, so they cannot keep
		// an update in UPDATING.
		ProjectSchedulingFilter workerIndexSchedulingFilter = openGlobalIndex(WorkerIndex.class)
				.getSchedulingFilterAccess().get();

		switch (sapSystemUpdate.getState()) {
			case INITIATED:
				return true;
			case UPDATING:
				// Still updating while any schedulable project of this system has not yet
				// live-analyzed the synchronized commit time. If no commit time is recorded, no
				// project counts as pending.
				for (InternalProjectId projectId : getProjectsWithSapSystemId(sapSystemId)) {
					Optional<Instant> commitTime = sapSystemUpdate.getCommitTime();
					if (commitTime.isPresent() && !isCommitProcessed(projectId, commitTime.get().toEpochMilli())
							&& workerIndexSchedulingFilter.isSchedulable(projectId)) {
						return true;
					}
				}

				// Reached when every project has caught up or no commit time exists. DONE is
				// persisted, so later polls return false without checking the projects again.
				sapSystemUpdateIndex.setStateToDone(configurationId, updateId);
				return false;
			case DONE:
				return false;
			// Also the state of updates registered while in shadow mode.
			case CANCELED:
			case FAILED:
				return false;
			default:
				CCSMAssert.fail("No valid update state.");
				return false;
		}
	}

	/**
	 * Maps a SAP system id to the one SAP connection configuration shared by all projects visible
	 * to the caller that use this id.
	 */
	private String getConfigurationId(String sapSystemId) throws StorageException {
		List<InternalProjectId> projectIds = getProjectsWithSapSystemId(sapSystemId);
		if (projectIds.isEmpty()) {
			throw new SapSystemIdNotFoundException(sapSystemId);
		}

		ExternalCredentialsIndex externalCredentialsIndex = openGlobalIndex(ExternalCredentialsIndex.class);
		IndexLayer indexLayer = getIndexLayer();

		Set<String> configurationIds = new HashSet<>();
		for (InternalProjectId projectId : projectIds) {
			configurationIds.addAll(AbapProjectUtils.resolveSapConfigurationIdsForProject(externalCredentialsIndex,
					indexLayer.openMetaIndex(projectId)));
		}

		// Updates are keyed by a single configuration. If two projects with the same system id
		// point at two different connections, the request is rejected.
		if (configurationIds.size() != 1) {
			throw new InternalServerErrorException(
					"There must be exactly one SAP ABAP Connection for all projects with a configured SAP system id.");
		}

		return configurationIds.iterator().next();
	}

	/**
	 * Only projects visible under the caller's permissions are found. Public IDs are resolved to
	 * internal IDs, and any resolution failure propagates.
	 */
	private List<InternalProjectId> getProjectsWithSapSystemId(String sapSystemId)
			throws StorageException, SapSystemIdNotFoundException {
		ProjectIndex projectIndex = getIndexLayer().openProjectIndex();
		List<PublicProjectId> publicProjectIds = AbapProjectUtils.getProjects(sapSystemId, getIndexLayer(),
				getPermissions(), false);
		return CollectionUtils.mapWithException(publicProjectIds,
				publicProjectId -> projectIndex.resolveToInternalId(publicProjectId));
	}

	/**
	 * Gives the state of the update job initiated with the given {@code updateId}.
	 * Throws a {@link NotFoundException}, if no such update exists in the index.
	 */
	private static SapSystemUpdate getUpdateState(String sapSystemId, String updateId,
			SapSystemUpdateIndex sapSystemUpdateIndex) throws StorageException, NotFoundException {
		Optional<SapSystemUpdate> sapSystemUpdateState = sapSystemUpdateIndex.getUpdateState(sapSystemId,
				updateId);

		if (sapSystemUpdateState.isEmpty()) {
			throw new NotFoundException("No update found with update id " + updateId);
		}

		return sapSystemUpdateState.get();
	}

	/**
	 * Compares the given commit time with the time of the most recently processed
	 * commit of given project.
	 *
	 * @param projectId          The id identifying the project.
	 * @param gitCommitTimestamp The git commit time in epoch milliseconds.
	 * @return Whether GitCommits that have just been synchronized are already present in project {@code projectId}.
	 */
	private boolean isCommitProcessed(IProjectId projectId, long gitCommitTimestamp) throws StorageException {
		ProjectStorageSystem projectStorageSystem = getProjectStorageSystem(projectId);
		BranchAnalysisStateIndex branchAnalysisStateIndex = projectStorageSystem
				.openProjectIndex(BranchAnalysisStateIndex.class, null);
		TimestampAdjustmentIndex timestampAdjustmentIndex = projectStorageSystem
				.openProjectIndex(TimestampAdjustmentIndex.class, null);

		// Only the "master" branch is consulted. A branch without an analysis state has not
		// processed any commit yet, e.g. right after the project was created.
		AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState("master");
		if (analysisState == null) {
			return false;
		}
		// The stored analysis timestamp may be adjusted, so its original value is what gets
		// compared with the commit time.
		OptionalLong analysisTimestamp = timestampAdjustmentIndex.getOriginalTimestamp(
				"master", analysisState.getTimestamp());

		// Example: a commit at 1000 ms counts as processed once the original timestamp is 1000 or
		// later and the branch is in live analysis.
		return analysisTimestamp.isPresent() && analysisTimestamp.getAsLong() >= gitCommitTimestamp
				&& analysisState.getState() == EAnalysisState.LIVE_ANALYSIS;
	}

	/**
	 * Schedules an {@link com.melnevo.index.repository.sap.abapsystem.AbapIncrementalSynchronizeTrigger}
	 * job for the ABAP SAP system with specified {@code configurationId} to start synchronizing ABAP changes.
	 */
	private void scheduleAbapUpdateTrigger(String configurationId) throws StorageException {
		// The job is filed under the maintenance project rather than under one of the ABAP
		// projects, because one connection serves all of them.
		JobDescriptor synchronizationJob = new JobDescriptor(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
				SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID, AbapIncrementalSynchronizeTrigger.class, null,
				"sap.abap.system/" + configurationId,
				"Scheduled due to findings retrieval of SAP system '" + configurationId + "'.");

		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), synchronizationJob);
	}

}
