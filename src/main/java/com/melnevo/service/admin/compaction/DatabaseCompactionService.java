/*
 * Admin endpoints for a full database compaction: GET serves an HTML form page, and POST schedules
 * a DatabaseCompactionTrigger job on the maintenance project. Before scheduling, POST checks that
 * the raw storage system offers a compaction capability and rejects the request otherwise. An
 * unsupported setup therefore fails at request time, and the trigger checks again when it runs.
 */
package com.melnevo.service.admin.compaction;

import com.melnevo.service.admin.AdminServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Optional;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ICompactionCapability;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

@Path("api/database-compaction")
public class DatabaseCompactionService extends AdminServiceBase {

	/**
	 * Returns a page from which a full database compaction can be started.
	 */
	@GET
	@Operation(summary = "Run database compaction", description
			= "Provides an UI to run a full compaction on the database.", tags = "System")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_HTML)
	public String getDatabaseCompactionPage() {
		// The page comes from the inherited buildHttpFormPage; this method adds no content of its
		// own.
		return buildHttpFormPage();
	}

	/**
	 * Runs a full compaction on the database, if the underlying storage strategy supports doing so.
	 */
	@POST
	@Operation(summary = "Run database compaction", description = "Allows running a full compaction on the database. "
			+ "WARNING: This is likely a very expensive operation.", responses = {
			@ApiResponse(responseCode = "400", description = "The storage system in use does not support compaction.")},
			tags = "System")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void runDatabaseCompaction()
			throws StorageException {
		// The capability is looked up on the raw storage system provider, the same one the trigger
		// queries when it runs.
		IStorageSystemProvider rootStorageSystem = serviceInfo.getIndexLayer().getRawStorageSystemProvider();
		Optional<ICompactionCapability> capability = rootStorageSystem
				.getCapability(ICompactionCapability.class);

		// BadRequestException makes the JAX-RS runtime answer with status 400, matching the
		// documented response, and nothing is scheduled.
		if (capability.isEmpty()) {
			throw new BadRequestException("The storage system in use does not support compaction.");
		}

		// Only scheduling happens in the request, and the compaction runs later as a job. The
		// reason string names the requesting user.
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(),
				new JobDescriptor(
						SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
						SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID,
						DatabaseCompactionTrigger.class,
						null,
						null,
						"Scheduled through the database compaction service by the user '" + getUser().getUsername() + "'."
				)
		);
	}

}
