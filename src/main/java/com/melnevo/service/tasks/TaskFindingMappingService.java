/*
 * For each finding ID posted as form fields, returns the tasks that reference that finding,
 * grouped by task status, as ID and subject only. An optional set of statuses limits which tasks
 * are included. All tasks are loaded once and scanned again for each finding, so the work grows
 * with findings times tasks.
 */
package com.melnevo.service.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.task.TaskIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * REST resources to retrieve information mapping any findings to their associated
 * tasks.
 */
@Path("api/projects/{project}/findings/tasks")
public class TaskFindingMappingService extends ApiBase {

	/** Gets information on all tasks (+ their status) associated with the given finding ids. */
	@POST
	@Operation(summary = "Get finding to task mapping", description = "Returns the IDs of all tasks containing the given findings.", tags = {
			"Findings", "Tasks" })
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<Map<ETaskStatus, SimpleTask[]>> getTaskToFindingMapping(@Parameter(description = "Finding IDs to determine tasks for") @FormParam("finding-id") List<String> findingIds,
			@Parameter(description = "Tasks statuses to be filtered for") @FormParam("task-status") Set<ETaskStatus> taskStatusesToBeIncluded)
			throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		// Holds one entry per requested finding, in request order; a repeated ID yields a repeated
		// entry.
		List<Map<ETaskStatus, SimpleTask[]>> mappedTaskIds = new ArrayList<>();
		List<Task> allTasks = taskIndex.getAllTasks();

		for (String findingId : findingIds) {
			mappedTaskIds.add(getTasksForFinding(findingId, taskStatusesToBeIncluded, allTasks));
		}
		return mappedTaskIds;
	}

	private static Map<ETaskStatus, SimpleTask[]> getTasksForFinding(String findingId,
			Set<ETaskStatus> taskStatusesToBeIncluded, List<Task> allTasks) {
		ListMap<ETaskStatus, SimpleTask> resultingTasks = new ListMap<>();
		// filterAndMap is used here for its mapper's side effect of adding to resultingTasks. An
		// empty status set disables status filtering, so tasks of every status are kept.
		CollectionUtils.filterAndMap(allTasks,
				task -> task.getFindingIds().contains(findingId) &&
						(taskStatusesToBeIncluded.isEmpty() || taskStatusesToBeIncluded.contains(task.getStatus())),
				task -> resultingTasks.add(task.getStatus(), new SimpleTask(task.getId(), task.getSubject())));

		// Turns each status's task list into an array of SimpleTask for the response.
		return resultingTasks.collectionsToArrays(SimpleTask.class);
	}

	/** Small container for important information about a task, which is to be sent to the client. */
	@ExportToTypeScript
	public record SimpleTask(@JsonProperty("id") Integer id, @JsonProperty("subject") String subject) {
	}
}
