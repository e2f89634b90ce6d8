/*
 * Hidden legacy PUT endpoint on the older project path that adds a comment to a task. It hands the
 * task ID and comment text to TaskCommentService and returns the comment that service creates.
 */
package com.melnevo.service.tasks;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.Task;

/**
 * REST resources for adding comments to a task.
 *
 * @see TaskCommentService
 */
@Hidden
@LegacyApi
@Path("p/{project}/comment-task/{task}")
public class LegacyTaskCommentService extends ApiBase {

	/** Context for getting other resource classes */
	@Context
	private ResourceContext resourceContext;

	/** Adds a comment to the given task. */
	@PUT
	@Operation(summary = "Add comment to task", description = "Adds a comment to the task specified by ID.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Task.Comment addCommentToTask(@PathParam("task") String taskId,
			@RequestBody(required = true) String comment) throws StorageException {
		// Obtained through the ResourceContext rather than with new, so the delegate is a
		// container-managed resource with its injected request context.
		TaskCommentService service = resourceContext.getResource(TaskCommentService.class);
		return service.addCommentToTask(taskId, comment);
	}
}
