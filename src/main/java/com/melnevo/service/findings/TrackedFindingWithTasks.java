/*
 * Adds a finding type name and the finding's tasks, grouped by task status, to a tracked finding
 * so that both travel with it as JSON. Jackson builds instances through the annotated constructor,
 * while the package-private constructor copies an existing finding and attaches its tasks.
 */
package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.tasks.TaskFindingMappingService;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Extension of a {@link TrackedFinding} with information about tasks. */
@ExportToTypeScript
public class TrackedFindingWithTasks extends TrackedFinding {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by the field annotation and the creator parameter so the written and read JSON
	 * property names stay the same.
	 */
	private static final String TYPE_NAME_PROPERTY = "typeName";

	private static final String TASKS_BY_STATUS_PROPERTY = "tasksByStatus";

	/** Type of the finding */
	@JsonProperty(TYPE_NAME_PROPERTY)
	private final String typeName;

	/** Tasks associated with the finding, grouped by status. */
	@JsonProperty(TASKS_BY_STATUS_PROPERTY)
	private ListMap<ETaskStatus, TaskFindingMappingService.SimpleTask> tasksByStatus;

	/**
	 * Fills the inherited finding fields from their JSON properties; tasksByStatus is not a
	 * creator parameter and is not set here.
	 */
	@JsonCreator
	public TrackedFindingWithTasks(
			@JsonProperty(TYPE_NAME_PROPERTY) String typeName,
			@JsonProperty("groupName") String groupName,
			@JsonProperty("categoryName") String categoryName,
			@JsonProperty("message") String message,
			@JsonProperty("location") ElementLocation location,
			@JsonProperty("id") String id,
			@JsonProperty("birth") CommitDescriptor birth,
			@JsonProperty("death") CommitDescriptor death) {
		super(groupName, categoryName, message, location, id, birth, death);
		this.typeName = typeName;
	}

	TrackedFindingWithTasks(TrackedFinding trackedFinding, String typeName,
			ListMap<ETaskStatus, TaskFindingMappingService.SimpleTask> tasksByStatus) {
		super(trackedFinding);
		this.typeName = typeName;
		this.tasksByStatus = tasksByStatus;
	}

	/**
	 * Counts the tasks over all statuses by taking the size of the map's values.
	 */
	public Integer getNumberOfTasks() {
		return tasksByStatus.getValues().size();
	}
}
