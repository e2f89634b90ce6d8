/*
 * Lets a user with EDIT permission on a project list the rollbacks pending in its
 * PostponedRollbackIndex and force one of them to run now. Executing one reads the stored rollback
 * by id and wraps its commits in a RollbackRequestedCommitDescriptor flagged as not postponable. A
 * ForceRollbackTrigger job for the current project carrying that descriptor is then handed to the
 * scheduler.
 */
package com.melnevo.service.project;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.RollbackRequestedCommitDescriptor;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.ForceRollbackTrigger;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

@Path("api/projects/{project}/postponed-rollbacks")
public class PostponedRollbackService extends ApiBase {

	@GET
	@Operation(
			summary = "Get postponed rollbacks",
			description = "Returns all postponed rollbacks that are currently pending for the project.",
			tags = { "Project", "Administration" }
	)
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public List<PostponedRollbackIndex.PostponedRollback> getAllPostponedRollbacks() throws StorageException {
		// Returns the index's list directly, with no filtering or sorting here.
		return openProjectIndex(PostponedRollbackIndex.class, null).getAllPostponedRollbacks();
	}

	@POST
	@Path("execute/{id}")
	@Operation(
			summary = "Execute postponed rollback",
			description = "Executes the postponed rollback of given id right now.",
			tags = { "Project", "Administration" }
	)
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public void executePostponedRollback(@PathParam("id") String id) throws StorageException {
		PostponedRollbackIndex postponedRollbackIndex = openProjectIndex(PostponedRollbackIndex.class, null);
		// An unknown id ends the request with a 404 through NotFoundException before anything is
		// scheduled.
		var postponedRollback = postponedRollbackIndex.getPostponedRollbackById(id)
				.orElseThrow(() -> new NotFoundException("Unknown pending rollback: " + id));

		// The description joins a fixed prefix with the stored reason. For example, a stored
		// reason X gives "Execution of postponed rollback: X".
		RollbackRequestedCommitDescriptor rollbackCommit = new RollbackRequestedCommitDescriptor(
				postponedRollback.rollbackCommits, "Execution of postponed rollback: " + postponedRollback.reason);
		// Set to true because this call is the explicit request to run the rollback now, and the
		// flag is what marks this descriptor as not to be postponed.
		rollbackCommit.setMayNotBePostponed(true);
		// The job targets the project taken from the request's serviceInfo and reuses the
		// descriptor's rollback id as its last argument.
		JobDescriptor rollbackJob = new JobDescriptor(serviceInfo.getInternalId(), serviceInfo.getPrimaryPublicId(),
				ForceRollbackTrigger.class, rollbackCommit, "Execution of postponed rollback",
				rollbackCommit.getRollbackId());

		// The method only schedules the job and returns nothing about the rollback's outcome.
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), rollbackJob);
	}

}
