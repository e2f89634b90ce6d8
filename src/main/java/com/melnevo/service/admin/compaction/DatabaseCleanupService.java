/*
 * Admin REST endpoint that starts a database-wide cleanup of unreferenced data. It schedules a
 * DatabaseCleanupMaintenanceTrigger job on the maintenance project, and that job in turn schedules
 * one cleanup per project.
 */
package com.melnevo.service.admin.compaction;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

@Path("api/database-cleanup")
public class DatabaseCleanupService extends ApiBase {

	/**
	 * Deletes all orphan data.
	 */
	@POST
	@Operation(summary = "Run database cleanup", description = "This will delete all data that is no longer referenced. "
			+ "WARNING: This is likely a very expensive operation runtime-, "
			+ "memory- and storage-wise.", tags = "System")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void runDatabaseCompaction()
			throws StorageException {
		// The request only enqueues the job and returns with no content, so the cleanup does not
		// run within this request. The reason text records the requesting user's name, and the
		// maintenance trigger forwards it to every per-project job.
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(),
				new JobDescriptor(
						SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
						SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID,
						DatabaseCleanupMaintenanceTrigger.class,
						null,
						null,
						"Scheduled through the database cleanup service by the user '" + getUser().getUsername() + "'."
				)
		);
	}

}
