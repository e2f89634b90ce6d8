/*
 * Exposes an administrative POST endpoint that schedules a spec item index cleanup job for one
 * project instead of deleting data inside the request. A caller needs both the global
 * administrative-services permission from the annotation and the project EDIT permission checked
 * in code. The project ID from the path is resolved to an internal ID and then to the primary
 * public ID. Both IDs go into a job descriptor for the cleanup trigger class, which is handed to
 * the scheduler.
 */
package com.melnevo.service.requirements_tracing;

import com.melnevo.index.requirements_tracing.index.SpecItemIndexCleanupTrigger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Allows you to trigger the cleanup of the spec item indexes, so that they are
 * refilled on the next synchronizer run.
 */
@Path("api/projects/{project}/debug/cleanup-spec-items")
public class SpecItemCleanupService extends ApiBase {

	/**
	 * Triggers a deletion of all deletable spec item indexes of this project.
	 */
	@POST
	@Operation(summary = "Run spec item index cleanup", description = "Deletes all data from spec item indexes to refill them on the next synchronizer run.", tags = "System")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void runSpecItemCleanup(@Parameter(description = "Name of the project to cleanup the spec item indexes for") @PathParam("project") PublicProjectId projectId) throws StorageException {
		// This project-level check runs before any ID resolution or scheduling, on top of the
		// global permission required by the annotation.
		getPermissions().checkProjectPermission(projectId, EProjectPermission.EDIT);

		InternalProjectId internalProjectId = getIndexLayer().resolveToInternalProjectId(projectId);
		// The primary public ID is derived from the internal ID rather than reused from the path,
		// so any public ID that resolves to the same internal project yields the same descriptor
		// IDs.
		PublicProjectId primaryPublicProjectId = getIndexLayer().resolveToPrimaryPublicProjectId(internalProjectId);

		// The endpoint returns once the descriptor is handed to the scheduler; the cleanup itself
		// runs as the job. The description text records the requesting user's name with the job.
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(),
				new JobDescriptor(internalProjectId, primaryPublicProjectId, SpecItemIndexCleanupTrigger.class, null, null,
						"Scheduled through the database cleanup service by the user '" + getUser().getUsername()
								+ "'."));
	}

}
