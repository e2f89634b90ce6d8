/*
 * Exposes REST endpoints for a project's tasks and reads and writes them in the project's
 * TaskIndex under their numeric ID as a string key. Read paths resolve each task's finding
 * references against tracked findings per branch, falling back to the default branch, split them
 * into blacklisted and non-blacklisted sets using the blacklist index, and wrap the result in
 * ResolvedTask objects. List queries filter, sort, count, page and resolve tasks, and can strip
 * comments and findings. Creation fills server-owned fields and sends a notification; updates
 * merge the request with the stored task and document the changes. The field
 * totalResolvedTaskCount is written by getTasks and read right afterwards by getTasksWithCount.
 */
package com.melnevo.service.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.task.TaskDiff;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskNotificationUtils;
import com.melnevo.index.task.TaskUtils;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.repository.RepositoryCommitTaskMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.ESortOrder;
import org.solmerio.engine.service.shared.data.ETaskResolution;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.shared.data.FindingIdWithBranch;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Service for managing tasks
 */
@Path("api/projects/{project}/tasks")
public class TaskService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Total count of resolved tasks, before limiting for a given page. */
	private int totalResolvedTaskCount;

	/** Query parameter used to keep findings from the previous task */
	protected static final String KEEP_FINDINGS_PARAMETER = "keep-findings";

	/** Get the task with the given ID */
	private static Task getTaskById(TaskIndex taskIndex, String taskId) throws StorageException {
		Task task = taskIndex.getValue(taskId);
		// A missing key yields null from the index; this turns it into a JAX-RS NotFoundException,
		// so every endpoint that goes through this helper answers an unknown ID with a 404.
		if (task == null) {
			throw new NotFoundException("Task with ID " + taskId + " does not exist.");
		}
		return task;
	}

	/** Get one task, resolved with its findings */
	@GET
	@Path("{id}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get task", description = "Returns the respective task with detailed findings.", tags = {
			"Tasks" })
	public TaskWithDetailedFindings getTask(
			@Parameter(description = "ID of the requested task") @PathParam("id") String taskId,
			@Parameter(description = "The branch for which to show the findings status") @QueryParam("branch") String branch)
			throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		Task task = getTaskById(taskIndex, taskId);
		// The optional branch is applied to the task's finding references before resolution; when
		// it is null each finding keeps its own stored branch.
		return createTaskWithDetailedFindings(task, userAliasLookup, branch);
	}

	/** Get all available tasks, resolved with their findings */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get resolved tasks", description = "Returns all available tasks with resolved properties.", tags = {
			"Tasks" })
	public List<ResolvedTask> getResolvedTasks(@BeanParam TaskServiceQueryOptions params) throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		return getTasks(taskIndex, userAliasLookup, params);
	}

	/** Get all available tasks, resolved with their findings */
	@GET
	@Path("with-count")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get tasks with count", description = "Returns all available tasks with count.", tags = {
			"Tasks" })
	public TasksWithCount getTasksWithCount(@BeanParam TaskServiceQueryOptions params) throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		List<ResolvedTask> resolvedTasks = getTasks(taskIndex, userAliasLookup, params);
		// The count comes from the field that getTasks has just set, so it holds the number of
		// matches before paging, not the size of the returned list.
		return new TasksWithCount(resolvedTasks, totalResolvedTaskCount);
	}

	/**
	 * Insert a new task.
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.EDIT_TASKS)
	@Operation(summary = "Create task", description = "Creates a new task.", tags = { "Tasks" })
	public Task postTask(@RequestBody Task task) throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		// IDs are one more than the current number of stored entries: with four tasks stored, the
		// new task gets ID 5 and is written under key "5".
		int id = 1 + taskIndex.getAllEntries().size();
		// The ID and server-side fields are set before duplicates are removed, so a
		// duplicate-finding log line already names the new ID.
		createNewTask(task, id);
		ensureNoDuplicateFindingIds(task);
		taskIndex.setValue(String.valueOf(id), task);
		return task;
	}

	/** Get all available tags for tasks */
	@GET
	@Path("tags")
	@Operation(summary = "Get task tags", description = "Allows to retrieve all used task tags.", tags = { "Tasks" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<String> getTaskTags() throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		List<Task> tasks = taskIndex.getAllEntries().extractSecondList();
		return TaskUtils.getAllTags(tasks);
	}

	/**
	 * Reads the commit-to-task mapping index directly; the task ID is not looked up in the
	 * TaskIndex, so no NotFoundException is raised here.
	 */
	@GET
	@Path("{id}/commits")
	@Operation(summary = "Get task commits", description = "Returns the timestamps of commits associated with a given task.", tags = {
			"Tasks" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	/** Returns the timestamps of commits associated with the given task. */
	public List<CommitDescriptor> getCommitsForTask(
			@Parameter(description = "ID of the requested task") @PathParam("id") String taskId)
			throws StorageException {
		RepositoryCommitTaskMappingIndex index = openProjectIndex(RepositoryCommitTaskMappingIndex.class, null);
		return index.getCommitsForTask(taskId);
	}

	/** Make sure no task has duplicate finding IDs */
	private void ensureNoDuplicateFindingIds(Task task) {
		// Duplicates are judged by finding ID alone, ignoring the branch, and the first occurrence
		// wins: the references [A on main, B, A on feature] become [A on main, B] and one error is
		// logged.
		Set<String> seenIds = new HashSet<>();
		List<FindingIdWithBranch> findings = new ArrayList<>();
		for (FindingIdWithBranch finding : task.getFindings()) {
			if (!seenIds.add(finding.getFindingId())) {
				LOGGER.error("Task " + task.getId() + " has duplicate finding: " + finding.getFindingId());
			} else {
				findings.add(finding);
			}
		}
		// The task receives a new list rather than having its original list edited in place.
		task.setFindings(findings);
	}

	/** Update the given task. */
	@PUT
	@Path("{id}")
	@RequiresProjectPermission(EProjectPermission.EDIT_TASKS)
	@Operation(summary = "Update task", description = "Updates the task with the given ID.", tags = { "Tasks" })
	public Task putTask(@Parameter(description = "Task id") @PathParam("id") int id,
			@QueryParam(KEEP_FINDINGS_PARAMETER) boolean shouldKeepFindings, @RequestBody Task task)
			throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		Task existingTask = getTaskById(taskIndex, String.valueOf(id));
		// Duplicates are removed from the request body first; if keep-findings is set, updateTask
		// later replaces this list with the stored one anyway.
		ensureNoDuplicateFindingIds(task);
		// The ID from the path always overrides any ID in the request body, so a body cannot move
		// a task to another key.
		task.setId(id);
		updateTask(task, existingTask, shouldKeepFindings);
		taskIndex.setValue(String.valueOf(id), task);
		return task;
	}

	/** Updates the status of a task. */
	@PUT
	@Path("{id}/status")
	@RequiresProjectPermission(EProjectPermission.UPDATE_TASK_STATUS)
	@Operation(summary = "Update task status", description = "Updates the status of the task with the given ID.", tags = {
			"Tasks" })
	public Task putTaskStatus(@Parameter(description = "Task id") @PathParam("id") int id,
			@RequestBody ETaskStatus newStatus) throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		Task existingTask = getTaskById(taskIndex, String.valueOf(id));
		// Nothing is written when the status is unchanged, so the last status update time and the
		// documented history stay as they were; the returned task is the stored object, mutated in
		// place when changed.
		if (existingTask.getStatus() != newStatus) {
			updateStateAndDocumentChanges(existingTask, newStatus, existingTask.getResolution(), taskIndex);
		}
		return existingTask;
	}

	/** Updates the resolution of a task. */
	@PUT
	@Path("{id}/resolution")
	@RequiresProjectPermission(EProjectPermission.UPDATE_TASK_RESOLUTION)
	@Operation(summary = "Update task resolution", description = "Updates the resolution of the task with the given ID.", tags = {
			"Tasks" })
	public Task putTaskResolution(@Parameter(description = "Task id") @PathParam("id") int id,
			@RequestBody ETaskResolution newResolution) throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		Task existingTask = getTaskById(taskIndex, String.valueOf(id));
		// Same rule as for status: an identical resolution causes no write and no documented
		// change.
		if (existingTask.getResolution() != newResolution) {
			updateStateAndDocumentChanges(existingTask, existingTask.getStatus(), newResolution, taskIndex);
		}
		return existingTask;
	}

	/**
	 * Passes the new status and resolution to documentStatusChange while the task still holds its
	 * old ones, then stamps the time, applies both values and saves the task under its own ID.
	 */
	private void updateStateAndDocumentChanges(Task task, ETaskStatus status, ETaskResolution resolution,
			TaskIndex taskIndex) throws StorageException {
		TaskUtils.documentStatusChange(status, resolution, task, serviceInfo);
		task.setLastStatusUpdate(DateTimeUtils.millisNow());
		task.setStatus(status);
		task.setResolution(resolution);
		taskIndex.setValue(String.valueOf(task.getId()), task);
	}

	/** Get all tasks matching the given parameters */
	private List<ResolvedTask> getTasks(TaskIndex taskIndex, UserAliasLookup userAliasLookup,
			TaskServiceQueryOptions params) throws StorageException {
		// Steps run in a fixed order: ID filter, remaining filters (and sort), total count,
		// paging, resolution, optional stripping of details, then the summary sort.
		List<Task> tasks = taskIndex.getAllEntries().extractSecondList();
		tasks = TaskServiceFilterUtils.filterByIds(params, tasks);
		if (params.getSortBy() == ETaskSortProperty.SUMMARY) {
			// Sorting by summary needs the resolved tasks, so only the filters are
			// applied here and the sorting happens after resolving.
			tasks = TaskServiceFilterUtils.filterByStatus(params, tasks);
			tasks = TaskServiceFilterUtils.applyNonStatusFilters(params, tasks);
		} else {
			// For every sort property other than SUMMARY the order is set here on plain tasks,
			// before paging, so each page is a slice of the fully sorted list.
			tasks = TaskServiceFilterUtils.applyFiltersAndSort(params, tasks);
		}
		// The count is taken after filtering but before paging: with 37 matching tasks and a page
		// size of 10, ten tasks are returned while the count is 37.
		totalResolvedTaskCount = tasks.size();
		tasks = applyMaxResultsParameter(params, tasks);
		// Blacklist state is read at the head of the default branch, while findings follow the
		// requested branch or each reference's own branch.
		List<ResolvedTask> resolvedTasks = resolveTasks(tasks, readDefaultBranchHead(), userAliasLookup,
				params.getBranchName());
		// Tasks are fully resolved first, so finding counts on ResolvedTask are already computed
		// before the comment and finding lists are nulled for lightweight list responses.
		if (!params.isDetailsRequested()) {
			for (ResolvedTask task : resolvedTasks) {
				task.setComments(null);
				task.setFindings(null);
			}
		}
		// With SUMMARY the paging has already happened, so this sort reorders only the tasks on
		// the current page.
		return sortBySummaryIfRequired(params, resolvedTasks);
	}

	/** Provide tasks with details. */
	@ExportToTypeScript
	protected static final class TaskWithDetailedFindings implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The task. */
		@JsonProperty("task")
		private final ResolvedTask task;

		/** The task's non-blacklisted findings. */
		@JsonProperty("findings")
		private final List<TrackedFinding> findings;

		/** The task's blacklisted findings. */
		@JsonProperty("blacklistedFindings")
		private final List<TrackedFinding> blacklistedFindings;

		/** Constructor. */
		public TaskWithDetailedFindings(ResolvedTask task, List<TrackedFinding> findings,
				List<TrackedFinding> blacklistedFindings) {
			this.task = task;
			this.findings = findings;
			this.blacklistedFindings = blacklistedFindings;
		}
	}

	/** Provide tasks with count. */
	@ExportToTypeScript
	private static class TasksWithCount {

		/** The tasks. */
		@JsonProperty("tasks")
		private final List<ResolvedTask> tasks;

		/** The total task count. */
		@JsonProperty("totalTaskCount")
		private final int totalTaskCount;

		/** Constructor. */
		public TasksWithCount(Collection<ResolvedTask> tasks, int totalTaskCount) {
			// The incoming collection is copied, so later changes to the caller's collection do
			// not affect the serialized list.
			this.tasks = new ArrayList<>(tasks);
			this.totalTaskCount = totalTaskCount;
		}
	}

	/** Sort the tasks by summary, if required. */
	private static List<ResolvedTask> sortBySummaryIfRequired(TaskServiceQueryOptions params,
			List<ResolvedTask> resolvedTasks) {
		if (params.getSortBy() == ETaskSortProperty.SUMMARY) {
			// Despite the property name, tasks are compared by open findings count;
			// ObjectUtils.compare places a null count before any non-null count in ascending
			// order.
			Comparator<ResolvedTask> comparator = (ResolvedTask t1, ResolvedTask t2) -> ObjectUtils
					.compare(t1.getOpenFindingsCount(), t2.getOpenFindingsCount());
			if (params.getSortOrder() == ESortOrder.DESCENDING) {
				// Reversing the whole comparator also moves null counts to the end in descending
				// order.
				comparator = comparator.reversed();
			}
			resolvedTasks.sort(comparator);
		}
		return resolvedTasks;
	}

	/** Apply the start index and max result count to the list of tasks. */
	private static List<Task> applyMaxResultsParameter(TaskServiceQueryOptions params, List<Task> tasks) {
		// Worked example: with 10 tasks, start 8 and max 5, end is min(13, 10) = 10 and tasks 8
		// and 9 are returned.
		int taskListSize = tasks.size();
		int start = params.getStartIndex();
		int max = params.getMaxResultCount();
		// A maximum of zero means no limit, so everything from the start index onward is returned.
		if (max == 0) {
			max = taskListSize;
		}
		int end = Math.min(start + max, taskListSize);
		// A start at or beyond the list end, such as start 12 on 10 tasks, gives end 10 and
		// therefore an empty list instead of a subList exception.
		if (start >= end) {
			// No elements to return if we start from the end or after.
			return new ArrayList<>();
		}
		// subList returns a view backed by the filtered list, not a copy.
		return tasks.subList(start, end);
	}

	/** Resolve the tasks list's findings. */
	private List<ResolvedTask> resolveTasks(List<Task> tasks, HistoryAccessOption historyAccessOption,
			UserAliasLookup userAliasLookup, @Nullable String branch) throws StorageException {
		List<FindingIdWithBranch> findings = new ArrayList<>();
		// Plain IDs are collected separately because the blacklist lookup is keyed by finding ID
		// only, while finding resolution also needs the branch.
		List<String> findingIds = new ArrayList<>();
		for (Task task : tasks) {
			findings.addAll(task.getFindings());
			findingIds.addAll(task.getFindingIds());
		}
		if (branch != null) {
			// This overwrites the branch on the task objects' own finding references, not on
			// copies.
			findings.forEach(finding -> finding.setBranchName(branch));
		}
		// Findings of all tasks on the page are resolved in one pass so each branch index is
		// opened at most once.
		List<TrackedFinding> trackedFindings = getFindings(findings);
		List<FindingBlacklistInfo> blacklistInfos = getBlacklistInfos(findingIds, historyAccessOption);
		Map<String, TrackedFinding> blacklistedFindings = collectBlacklistedFindings(trackedFindings, blacklistInfos);
		// A finding counts as non-blacklisted whenever its ID is not a key in the blacklisted map,
		// so each resolved finding lands in exactly one of the two maps.
		Map<String, TrackedFinding> nonBlacklistedFindings = collectNonBlacklistedFindings(trackedFindings,
				blacklistedFindings);
		Map<Integer, List<TrackedFinding>> taskToBlacklistedFindings = matchTasksToFindings(tasks,
				blacklistedFindings);
		Map<Integer, List<TrackedFinding>> taskToNonBlacklistedFindings = matchTasksToFindings(tasks,
				nonBlacklistedFindings);
		// Both maps are keyed by task ID; a task with no matching findings simply has no entry.
		return ResolvedTask.resolve(tasks, userAliasLookup, taskToBlacklistedFindings, taskToNonBlacklistedFindings);
	}

	/** Match tasks to findings using their IDs. */
	private static Map<Integer, List<TrackedFinding>> matchTasksToFindings(List<Task> tasks,
			Map<String, TrackedFinding> findings) {
		// Findings are shared by ID, so the same TrackedFinding object can appear under several
		// tasks that reference it.
		Map<Integer, List<TrackedFinding>> taskToFindings = new HashMap<>();
		for (Task task : tasks) {
			for (String findingId : task.getFindingIds()) {
				TrackedFinding finding = findings.get(findingId);
				if (finding != null) {
					// Findings that could not be resolved or that belong to the other map are
					// skipped, and the task's list is created only on its first match.
					taskToFindings.computeIfAbsent(task.getId(), x -> new ArrayList<>()).add(finding);
				}
			}
		}
		return taskToFindings;
	}

	/** Create a task with its findings. */
	private TaskWithDetailedFindings createTaskWithDetailedFindings(Task task, UserAliasLookup userAliasLookup,
			@Nullable String branch) throws StorageException {
		// Same in-place branch override as for the task list, applied to this single task's
		// references.
		if (branch != null) {
			task.getFindings().forEach(finding -> finding.setBranchName(branch));
		}
		List<TrackedFinding> allFindings = getFindings(task.getFindings());
		// Blacklist data is always read at the default branch head, whatever branch was requested.
		List<FindingBlacklistInfo> blacklistInfos = getBlacklistInfos(task.getFindingIds(), readDefaultBranchHead());

		Map<String, TrackedFinding> blacklistedFindingsAsMap = collectBlacklistedFindings(allFindings, blacklistInfos);
		Map<String, TrackedFinding> nonBlacklistedFindingsAsMap = collectNonBlacklistedFindings(allFindings,
				blacklistedFindingsAsMap);

		// Lists are built from HashMap values, so their order is not defined and findings that
		// share an ID appear once.
		List<TrackedFinding> blacklistedFindings = new ArrayList<>(blacklistedFindingsAsMap.values());
		List<TrackedFinding> nonBlacklistedFindings = new ArrayList<>(nonBlacklistedFindingsAsMap.values());
		ResolvedTask resolvedTask = new ResolvedTask(task, userAliasLookup, nonBlacklistedFindings,
				blacklistedFindings);
		return new TaskWithDetailedFindings(resolvedTask, nonBlacklistedFindings, blacklistedFindings);
	}

	/** Get all findings blacklist infos to see whether the finding is blacklisted. */
	private List<FindingBlacklistInfo> getBlacklistInfos(List<String> findingsIds,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return openProjectIndex(FindingBlacklistIndex.class, historyAccessOption).getValues(findingsIds);
	}

	/** Get all findings referenced by the tasks. */
	private List<TrackedFinding> getFindings(List<FindingIdWithBranch> findingsWithBranch) throws StorageException {
		List<TrackedFinding> result = new ArrayList<>();
		// The default branch name is read once per call and used both when a reference has no
		// branch and as the fallback.
		String defaultBranch = openCommitDescriptorIndex().getDefaultBranchName();
		Map<String, TrackedFindingsByIdIndex> findingsIndexByBranch = new HashMap<>();
		for (FindingIdWithBranch findingWithBranch : findingsWithBranch) {
			String findingId = findingWithBranch.getFindingId();
			// A reference with a null branch is looked up on the default branch.
			String branch = Optional.ofNullable(findingWithBranch.getBranchName()).orElse(defaultBranch);
			TrackedFinding finding = getFindingFromBranch(findingsIndexByBranch, branch, findingId);
			// The fallback runs only when the first lookup missed and was not already the default
			// branch, so the default branch is never queried twice.
			if (finding == null && !defaultBranch.equals(branch)) {
				finding = getFindingFromBranch(findingsIndexByBranch, defaultBranch, findingId);
				if (finding != null) {
					// The reference is rewritten to the default branch so it records where the
					// finding was actually found; this changes the task object the reference
					// belongs to.
					findingWithBranch.setBranchName(defaultBranch);
				}
			}
			if (finding != null) {
				result.add(finding);
			} else {
				// A finding missing from both branches is logged and left out of the result rather
				// than raising an error, so the result can be shorter than the input.
				LOGGER.error("Finding with ID " + findingId + " not found on branch " + branch + " or default branch!");
			}
		}
		return result;
	}

	/** Collect the non-blacklisted findings from list of all its findings. */
	private static Map<String, TrackedFinding> collectNonBlacklistedFindings(List<TrackedFinding> allFindings,
			Map<String, TrackedFinding> blacklistedFindings) {
		Map<String, TrackedFinding> nonBlacklistedFindings = new HashMap<>();
		CollectionUtils.filterAndMap(allFindings, finding -> !blacklistedFindings.containsKey(finding.getId()),
				finding -> nonBlacklistedFindings.put(finding.getId(), finding));
		return nonBlacklistedFindings;
	}

	/** Collect the blacklisted findings from list of all its findings. */
	private static Map<String, TrackedFinding> collectBlacklistedFindings(List<TrackedFinding> allFindings,
			List<FindingBlacklistInfo> blacklistInfos) {
		// Every finding is compared with every blacklist entry, so the cost grows with findings
		// times entries; null entries are skipped.
		Map<String, TrackedFinding> blacklistedFindings = new HashMap<>();
		for (TrackedFinding finding : allFindings) {
			for (FindingBlacklistInfo blacklistInfo : blacklistInfos) {
				if (blacklistInfo != null && blacklistInfo.getFindingId().equals(finding.getId())) {
					blacklistedFindings.put(finding.getId(), finding);
				}
			}
		}
		return blacklistedFindings;
	}

	/** Get the finding from the given branch, or null if it does not exist there. */
	private TrackedFinding getFindingFromBranch(Map<String, TrackedFindingsByIdIndex> findingsIndexByBranch,
			String branch, String findingId) throws StorageException {
		// Indexes are opened lazily at the head of the branch and cached in the caller's map, so
		// repeated lookups on one branch reuse one index.
		if (!findingsIndexByBranch.containsKey(branch)) {
			findingsIndexByBranch.put(branch,
					openProjectIndex(TrackedFindingsByIdIndex.class, HistoryAccessOption.readHead(branch)));
		}
		return findingsIndexByBranch.get(branch).getValue(findingId);
	}

	/**
	 * Completes the fields of the given new task.
	 * <ul>
	 * <li>Sets the creation time to now
	 * <li>Sets the author to the current user if not explicitly set.
	 * <li>Sets the ID to the given value (ignoring any earlier set ID).
	 * <li>Sends a creation notification.
	 */
	private void createNewTask(Task task, int id) throws StorageException {
		// One timestamp is used for creation, last update and last status update, so all three are
		// equal on a new task.
		long now = DateTimeUtils.millisNow();
		task.setCreated(now);
		task.setUpdated(now);
		task.setLastStatusUpdate(now);
		String currentUser = getUser().getUsername();
		// An author supplied in the request is kept; the current user becomes the author only when
		// none is set, but always becomes the last updater.
		if (task.getAuthor() == null) {
			task.setAuthor(currentUser);
		}
		task.setUpdatedBy(currentUser);
		// Status and resolution from the request body are always replaced, so a new task always
		// starts as OPEN with resolution NONE.
		task.setStatus(ETaskStatus.OPEN);
		task.setResolution(ETaskResolution.NONE);
		task.setId(id);
		// The notification is sent only after every field, including the ID, has been filled in.
		TaskNotificationUtils.sendCreationNotification(task, serviceInfo);
	}

	/**
	 * Completes the fields of the updated task, based on its previous state:
	 * <ul>
	 * <li>Sets the creation time and author to the previous values
	 * <li>Restores the previous comment list.
	 * <li>Restores the previous finding list, if requested.
	 * <li>Keeps the previous status update time unless the status changed.
	 * <li>Documents the changes.
	 */
	private void updateTask(Task updatedTask, Task previousTask, boolean keepFindings) throws StorageException {
		// Creation time and author always come from the stored task, so a PUT body cannot change
		// them.
		updatedTask.setCreated(previousTask.getCreated());
		updatedTask.setAuthor(previousTask.getAuthor());
		// Comments always come from the stored task; a null list stays null, and otherwise a copy
		// is made so the two tasks do not share one list.
		if (previousTask.getComments() == null) {
			updatedTask.setComments(null);
		} else {
			updatedTask.setComments(new ArrayList<>(previousTask.getComments()));
		}
		// Without keep-findings, the finding list from the request body replaces the stored one.
		if (keepFindings) {
			updatedTask.setFindings(new ArrayList<>(previousTask.getFindings()));
		}
		// The status time advances only when the status differs from the stored one; a body that
		// repeats the status keeps the old time.
		if (updatedTask.getStatus() == previousTask.getStatus()) {
			updatedTask.setLastStatusUpdate(previousTask.getLastStatusUpdate());
		} else {
			updatedTask.setLastStatusUpdate(DateTimeUtils.millisNow());
		}

		// Both finding lists are resolved so the diff can compare actual findings; resolution may
		// rewrite branch names on either task's references, as in getFindings.
		List<TrackedFinding> updatedTaskFindings = getFindings(updatedTask.getFindings());
		List<TrackedFinding> previousTaskFindings = getFindings(previousTask.getFindings());
		TaskDiff taskDiff = new TaskDiff(updatedTask, previousTask, updatedTaskFindings, previousTaskFindings);
		TaskUtils.documentChanges(taskDiff, serviceInfo);
	}

}
