/*
 * Holds the query parameters shared by the task endpoints, filled in by the JAX-RS runtime when
 * injected with @BeanParam and read back through getters alone. Filter lists stay null or empty
 * when their parameter is absent, which the filter code treats as no restriction. Repeating a
 * parameter, as in ?tag=a&tag=b, adds one list entry per occurrence.
 */
package com.melnevo.service.tasks;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.service.shared.ESortOrder;
import org.solmerio.engine.service.shared.data.ETaskStatus;

/**
 * Query parameter needed to be supplied in order to filter the results sent
 * back by the task service endpoints.
 */
public class TaskServiceQueryOptions {

	private static final String IDS_PARAMETER_NAME = "ids";
	protected static final String ASSIGNEE_PARAMETER_NAME = "assignee";
	protected static final String AUTHOR_PARAMETER_NAME = "author";

	/**
	 * When the parameter is absent, the default text ID is converted to the enum constant whose
	 * comparator then drives sorting.
	 */
	@QueryParam("sort-by")
	@DefaultValue("ID")
	@Parameter(description = "Specifies the field to sort tasks by.")
	private ETaskSortProperty sortBy;

	/**
	 * Filter returned tasks to these IDs. Note: In case the consumer gives the filter parameter nothing,
	 * this will be set to the empty list.
	 */
	@QueryParam("ids")
	@Parameter(description = "Task IDs filter")
	private List<Integer> ids;

	@QueryParam("status")
	@Parameter(description = "Task status filter")
	private List<ETaskStatus> statuses;

	@QueryParam("tag")
	@Parameter(description = "Task tag filter")
	private List<String> tags;

	@QueryParam("assignee")
	@Parameter(description = "Task assignee filter")
	private List<String> assignees;

	@QueryParam("author")
	@Parameter(description = "Task author filter")
	private List<String> authors;

	/**
	 * Only DESCENDING reverses the comparator; this default keeps it ascending.
	 */
	@QueryParam("sort-order")
	@DefaultValue("ASCENDING")
	@Parameter(description = "Specifies the sort order of requested tasks. One of ascending or descending")
	private ESortOrder sortOrder;

	/**
	 * Being a primitive int, an absent parameter yields 0.
	 */
	@QueryParam("max")
	@Parameter(description = "Limits the number of tasks returned to the given number. 0 means that all results should be returned.")
	private int maxResultCount;

	/**
	 * An absent parameter yields 0, the first task.
	 */
	@QueryParam("start")
	@Parameter(description = "Specifies start index of requested tasks."
			+ "The tasks returned will start from this index (0 based).")
	private int startIndex;

	@QueryParam("details")
	@DefaultValue("false")
	@Parameter(description = "Defines whether details (list of findings, discussion history) are retrieved. "
			+ "This can be used to reduce the amount of data transferred when retrieving all "
			+ "tasks.)")
	private boolean details;

	/**
	 * There is no default, so an absent branch stays null, as getBranchName documents.
	 */
	@QueryParam("branch")
	@Parameter(description = "Optional: The branch for which to determine the findings' removal status")
	private @Nullable String branch;

	public ETaskSortProperty getSortBy() {
		return sortBy;
	}

	public List<Integer> getIds() {
		return ids;
	}

	public List<ETaskStatus> getStatuses() {
		return statuses;
	}

	public List<String> getTags() {
		return tags;
	}

	public List<String> getAssignees() {
		return assignees;
	}

	public List<String> getAuthors() {
		return authors;
	}

	public ESortOrder getSortOrder() {
		return sortOrder;
	}

	public int getMaxResultCount() {
		return maxResultCount;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public boolean isDetailsRequested() {
		return details;
	}

	/** Returns the optional branch name, which may be null. */
	public String getBranchName() {
		return branch;
	}
}
