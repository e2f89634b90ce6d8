/*
 * POST endpoint that adds a comment to a task of the current project. It opens the project's
 * TaskIndex, looks up the task by ID, and appends a comment with the current user's name and the
 * current time. It then writes the task back to the index, sends a comment notification, and
 * returns the new comment.
 */
package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskNotificationUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** REST resources for adding comments to a task. */
@Path("api/projects/{project}/tasks/{task}/comments")
public class TaskCommentService extends ApiBase {

	/** Adds a comment to the given task. */
	@POST
	@Operation(summary = "Add comment to task", description = "Adds a comment to the task specified by ID.", tags = "Tasks", responses = {
			@ApiResponse(responseCode = "404", description = "Task with provided ID could not be found."),
			@ApiResponse(responseCode = "400", description = "Empty comment content provided.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Task.Comment addCommentToTask(@Parameter(description = "ID of the task to add comment to") @PathParam("task") String taskId,
			@RequestBody(required = true) String commentContent) throws StorageException {
		TaskIndex index = openProjectIndex(TaskIndex.class, null);
		Task task = TaskServiceFilterUtils.retrieveTask(index, taskId);

		// addComment returns the created comment, which becomes the response body. The timestamp
		// is in epoch milliseconds.
		Task.Comment comment = task.addComment(getUser().getUsername(), DateTimeUtils.millisNow(), commentContent, false);

		// Stores the task under its own ID before notifying. If storing throws StorageException,
		// no notification is sent.
		index.setTask(task.getId(), task);
		// The notification receives the raw comment text and the serviceInfo inherited from
		// ApiBase.
		TaskNotificationUtils.sendCommentNotification(task, commentContent, serviceInfo);
		return comment;
	}
}
