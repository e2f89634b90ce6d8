/*
 * Exposes a debug endpoint for a project. The GET handler renders the form page from the template
 * that AdminServiceBase derives from this class's name. The POST handler accepts a commit from a
 * form, rejects implausible timestamps, resolves the commit and schedules a ForceRollbackTrigger
 * job through the scheduler. The rollback itself runs later in that job; the POST only enqueues it
 * and tags the request for logging.
 */
package com.melnevo.service.admin;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.UUID;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.ForceRollbackTrigger;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.api.logging.ServiceLoggingResponseFilter;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Force a rollback to a certain commit in a project
 */
@ServiceType(EServiceType.DEBUG)
@Path("api/projects/{project}/debug/force-rollback")
public class ForceRollbackService extends AdminServiceBase {

	@GET
	@Operation(summary = "Perform rollback", description = "Provides an UI"
			+ " to force a rollback to a given commit. This should only be used for debugging and recovery operations.", tags = "Project")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_HTML)
	public String getForceRollbackPage() {
		return buildHttpFormPage();
	}

	/** Perform a forced rollback */
	@POST
	@Operation(summary = "Perform rollback", description = "This service allows to"
			+ " force a rollback to a given commit. This should only be used for debugging and recovery operations. For"
			+ " manual operations, use the UI provided by the GET request.", tags = "Project")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public void forceRollback(@FormParam("commit") UnresolvedCommitDescriptor commitDescriptor)
			throws StorageException {
		// Validation runs before resolving, so a malformed timestamp fails with 400 Bad Request
		// and nothing is scheduled.
		validateCommitParameter(commitDescriptor);
		CommitDescriptor resolvedCommitDescriptor = resolve(commitDescriptor);
		// The job carries the resolved commit and a readable description naming the requesting
		// user; each submission gets its own random UUID.
		JobDescriptor rollbackJob = new JobDescriptor(serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(),
				ForceRollbackTrigger.class, resolvedCommitDescriptor,
				"Forced rollback to " + resolvedCommitDescriptor + " by user " + getUser().getUsername(),
				UUID.randomUUID());
		SchedulerCommunicator.scheduleExternalJob(serviceInfo.getIndexLayer(), rollbackJob);

		// These logging tags are set only after scheduling returned; if scheduling throws, the
		// request is not marked as a rollback event.
		ServiceLoggingResponseFilter.setCriticalEventMessage(containerRequestContext, "Forced rollback event");
		ServiceLoggingResponseFilter.setRollbackId(containerRequestContext, rollbackJob.getRollbackId());
	}

	/**
	 * Check that the commit parameter is well-formed.
	 */
	private static void validateCommitParameter(UnresolvedCommitDescriptor commitDescriptor) throws BadRequestException {
		// A commit without a timestamp is checked as HEAD_TIMESTAMP.
		long timestamp = commitDescriptor.getTimestamp().orElse(CommitDescriptor.HEAD_TIMESTAMP);
		// Only the window above 100000 and up to the bound is rejected, which catches values that
		// look like seconds instead of milliseconds: 1600000000 lies inside it and fails, while
		// 50000 and any millisecond value past the bound pass.
		if (timestamp > 100000
				&& timestamp <= 631148400000L /* January 1, 1990, 0:00 CET */) {
			throw new BadRequestException("Very low timestamp for rollback given. "
					+ "Please ensure to enter ms since 01/01/1970 0:00");
		}
	}
}
