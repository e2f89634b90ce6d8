/*
 * Narrows and orders a list of tasks according to the query options of a task request, and looks
 * up a single task by ID. applyFiltersAndSort runs the status filter, then the tag, assignee and
 * author filters, then sorts. applyNonStatusFilters exposes the middle step alone, so a caller can
 * count tasks across every status. Each filter hands back its input untouched when its option is
 * null or empty, and the filters combine as a logical AND.
 */
package com.melnevo.service.tasks;

import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskUtils;

import jakarta.ws.rs.NotFoundException;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.ESortOrder;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class TaskServiceFilterUtils {

	/**
	 * Filter and sort the Task-list with the provided query parameters.
	 */
	protected static List<Task> applyFiltersAndSort(TaskServiceQueryOptions params, List<Task> tasks) {
		// Sorting comes last, so only the tasks that survive every filter are ordered.
		tasks = filterByStatus(params, tasks);
		tasks = applyNonStatusFilters(params, tasks);
		sortTasks(params, tasks);
		return tasks;
	}

	/**
	 * Apply all filters in {@link TaskServiceQueryOptions} except status filtering
	 */
	protected static List<Task> applyNonStatusFilters(TaskServiceQueryOptions params, List<Task> tasks) {
		tasks = filterByTag(params, tasks);
		tasks = filterByAssignee(params, tasks);
		tasks = filterByAuthor(params, tasks);
		return tasks;
	}

	private static void sortTasks(TaskServiceQueryOptions params, List<Task> tasks) {
		// List.sort works in place, so the list must be modifiable; when no filter narrowed it,
		// that is the caller's own list. The sort is stable, so tasks that tie on the chosen
		// property keep their earlier relative order.
		Comparator<Task> comparator = params.getSortBy().createComparator();
		// Any order other than DESCENDING, null included, leaves the comparator ascending.
		if (params.getSortOrder() == ESortOrder.DESCENDING) {
			comparator = comparator.reversed();
		}
		tasks.sort(comparator);
	}

	/**
	 * Filters the given tasks by the IDs. If ids is
	 * null or empty, the tasks are not filtered.
	 */
	protected static List<Task> filterByIds(TaskServiceQueryOptions params, List<Task> tasks) {
		List<Integer> ids = params.getIds();
		if (CollectionUtils.isNullOrEmpty(ids)) {
			return tasks;
		}
		// Each task does a linear contains scan over the requested IDs; duplicate IDs in the
		// request change nothing.
		return CollectionUtils.filter(tasks, task -> ids.contains(task.getId()));
	}

	private static List<Task> filterByTag(TaskServiceQueryOptions params, List<Task> tasks) {
		List<String> tags = params.getTags();
		if (CollectionUtils.isNullOrEmpty(tags)) {
			return tasks;
		}

		// A task passes only if it carries every requested tag, compared through
		// CaseInsensitiveStringSet: requested [Bug, ui] keeps a task tagged [bug, UI, later] but
		// drops one tagged only [bug].
		CaseInsensitiveStringSet caseInsensitiveTags = new CaseInsensitiveStringSet(tags);
		Predicate<Task> isContained = task -> {
			// The task's own tag set is rebuilt for every task tested.
			CaseInsensitiveStringSet taskSet = new CaseInsensitiveStringSet(task.getTags());
			return taskSet.containsAll(caseInsensitiveTags);
		};

		return CollectionUtils.filter(tasks, isContained);
	}

	protected static List<Task> filterByStatus(TaskServiceQueryOptions params, List<Task> tasks) {
		List<ETaskStatus> statuses = params.getStatuses();
		if (CollectionUtils.isNullOrEmpty(statuses)) {
			return tasks;
		}
		// Duplicate statuses in the request collapse in the set.
		Set<ETaskStatus> statusSet = new HashSet<>(statuses);
		return TaskUtils.filterTasksByStatus(tasks, statusSet);
	}

	private static List<Task> filterByAssignee(TaskServiceQueryOptions params, List<Task> tasks) {
		return CollectionUtils.filter(tasks,
				new UserTaskFilterPredicate(TaskServiceQueryOptions.ASSIGNEE_PARAMETER_NAME, params,
						(assignees, task) -> assignees.contains(task.getAssignee())));
	}

	private static List<Task> filterByAuthor(TaskServiceQueryOptions params, List<Task> tasks) {
		return CollectionUtils.filter(tasks,
				new UserTaskFilterPredicate(TaskServiceQueryOptions.AUTHOR_PARAMETER_NAME, params,
						(authors, task) -> authors.contains(task.getAuthor())));
	}

	/**
	 * Keeps a task when the user field picked by the BiPredicate is in the requested set, so
	 * several names act as OR: assignee=a&assignee=b keeps tasks assigned to a or to b. Matching
	 * uses a HashSet, so it is exact and case-sensitive.
	 */
	private static class UserTaskFilterPredicate implements Predicate<Task> {

		private final Set<String> userSet;
		private BiPredicate<Set<String>, Task> isContained;

		private UserTaskFilterPredicate(String userFilterParameter, TaskServiceQueryOptions params,
				BiPredicate<Set<String>, Task> isContained) {
			this.isContained = isContained;
			List<String> users = null;
			// The parameter name selects which option list to read; an unrecognized name leaves
			// users null, so the predicate then lets every task through.
			if (userFilterParameter.equals(TaskServiceQueryOptions.ASSIGNEE_PARAMETER_NAME)) {
				users = params.getAssignees();
			} else if (userFilterParameter.equals(TaskServiceQueryOptions.AUTHOR_PARAMETER_NAME)) {
				users = params.getAuthors();
			}
			if (CollectionUtils.isNullOrEmpty(users)) {
				// A null userSet marks "no filter", and test returns true for every task.
				userSet = null;
			} else {
				userSet = new HashSet<>(users);
			}
		}

		@Override
		public boolean test(Task task) {
			return userSet == null || isContained.test(userSet, task);
		}
	}

	/**
	 * Retrieves a {@link Task} for the given task ID from the task index.
	 *
	 * @throws NotFoundException
	 *             if no {@link Task} can be found for the provided ID.
	 */
	protected static Task retrieveTask(TaskIndex taskIndex, String taskId) throws StorageException {
		Task task = taskIndex.getValue(taskId);
		if (task == null) {
			// NotFoundException is mapped by JAX-RS to an HTTP 404 response.
			throw new NotFoundException("Task with provided ID " + taskId + " could not be found.");
		}
		return task;
	}

}
