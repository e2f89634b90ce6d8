package com.melnevo.service.tasks;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.service.dto.PreviousNextSiblings;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.Task;

/**
 * Task service. Returns the tasks that are previous and next of the current task.
 */
@Path("api/projects/{project}/tasks/{task}/siblings")
public class TaskSiblingsService extends ApiBase {

	/**
	 * Returns the previous and next task id for a specific task id within the task list filtered and sorted by the
	 * provided parameters.
	 */
	@GET
	@Operation(summary = "Get task siblings", description = "Retrieves the task siblings (previous and next tasks) for the task specified by ID, allowing user filters.", tags = {
			"Tasks" }, responses = {
					@ApiResponse(responseCode = "404", description = "Task with provided ID could not be found.") })
	@RequiresProjectPermission(value = { EProjectPermission.VIEW })
	public PreviousNextSiblings getTaskPreviousNext(@BeanParam TaskServiceQueryOptions parameters,
			@Parameter(description = "ID of the task to retrieve the sibling tasks for.") @PathParam("task") String taskId)
			throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, /* no need for dependent indexes */ null);
		// Fails with 404 before the whole index is loaded when the task does not exist.
		Task task = TaskServiceFilterUtils.retrieveTask(taskIndex, taskId);

		List<Task> tasks = taskIndex.getAllEntries().extractSecondList();
		// Siblings follow the same filtered and sorted order as the task list; if the filters drop
		// the task itself, both siblings are null.
		tasks = TaskServiceFilterUtils.applyFiltersAndSort(parameters, tasks);

		// Compares by the stored int ID rather than the path string.
		return searchSiblingTasks(tasks, task.getId());
	}

	@VisibleForTesting
	public static PreviousNextSiblings searchSiblingTasks(List<Task> tasks, int taskId) {
		/*
		 * Iterates over the task list once and takes the tasks directly
		 * before and after the given task.
		 */
		Task previous = null;
		Task next = null;
		int idx;
		// previous trails the loop by one element, so after the break it holds the entry just
		// before the match.
		for (idx = 0; idx < tasks.size(); idx++) {
			Task current = tasks.get(idx);
			if (current.getId() == taskId) {
				break;
			}
			previous = current;
		}
		// Running off the end means the task is absent from the filtered list.
		if (idx == tasks.size()) {
			// task was not found
			return new PreviousNextSiblings(null, null);
		}
		// The last entry has no next sibling.
		if (idx + 1 < tasks.size()) {
			next = tasks.get(idx + 1);
		}

		return createPreviousNextSiblings(previous, next);
	}

	private static @NonNull PreviousNextSiblings createPreviousNextSiblings(Task previous,
			Task next) {
		// IDs are returned as strings and either side may be null; e.g. order [5, 7, 9] gives
		// ("5", "9") for task 7 and (null, "7") for task 5.
		PreviousNextSiblings neighboringTasks = new PreviousNextSiblings(null, null);
		if (previous != null && next != null) {
			neighboringTasks = new PreviousNextSiblings(Integer.toString(previous.getId()),
					Integer.toString(next.getId()));
		} else if (previous != null) {
			neighboringTasks = new PreviousNextSiblings(Integer.toString(previous.getId()), null);
		} else if (next != null) {
			neighboringTasks = new PreviousNextSiblings(null, Integer.toString(next.getId()));
		}
		return neighboringTasks;
	}
}
