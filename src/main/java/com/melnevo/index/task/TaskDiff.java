package com.melnevo.index.task;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.service.shared.data.Task;

/**
 * The differences between two states of a task, described as human-readable lines (e.g. for a change comment). The
 * findings are compared by their ID.
 */
public class TaskDiff {

	/** The task in its new state. */
	private final Task updatedTask;

	/** The descriptions of the changes. */
	private final List<String> changes = new ArrayList<>();

	public TaskDiff(Task updatedTask, Task previousTask, List<TrackedFinding> updatedTaskFindings,
			List<TrackedFinding> previousTaskFindings) {
		this.updatedTask = updatedTask;
		addChange("subject", previousTask.getSubject(), updatedTask.getSubject());
		addChange("assignee", previousTask.getAssignee(), updatedTask.getAssignee());
		addChange("status", previousTask.getStatus(), updatedTask.getStatus());
		addChange("resolution", previousTask.getResolution(), updatedTask.getResolution());
		addSetChange("tag", previousTask.getTags(), updatedTask.getTags());
		addSetChange("finding", findingIds(previousTaskFindings), findingIds(updatedTaskFindings));
	}

	private void addChange(String field, Object previousValue, Object updatedValue) {
		if (!Objects.equals(previousValue, updatedValue)) {
			changes.add("Changed " + field + " from '" + Objects.toString(previousValue, "") + "' to '"
					+ Objects.toString(updatedValue, "") + "'");
		}
	}

	private void addSetChange(String name, List<String> previousValues, List<String> updatedValues) {
		Set<String> added = new LinkedHashSet<>(emptyIfNull(updatedValues));
		added.removeAll(emptyIfNull(previousValues));
		Set<String> removed = new LinkedHashSet<>(emptyIfNull(previousValues));
		removed.removeAll(emptyIfNull(updatedValues));
		for (String value : added) {
			changes.add("Added " + name + " '" + value + "'");
		}
		for (String value : removed) {
			changes.add("Removed " + name + " '" + value + "'");
		}
	}

	private static List<String> emptyIfNull(List<String> values) {
		if (values == null) {
			return List.of();
		}
		return values;
	}

	private static List<String> findingIds(List<TrackedFinding> findings) {
		List<String> ids = new ArrayList<>();
		for (TrackedFinding finding : findings) {
			if (finding != null) {
				ids.add(finding.getId());
			}
		}
		return ids;
	}

	/** Returns the task in its new state. */
	public Task getUpdatedTask() {
		return updatedTask;
	}

	/** Returns the descriptions of the changes, empty if the states do not differ. */
	public List<String> getChanges() {
		return changes;
	}

	/** Returns whether the states differ. */
	public boolean hasChanges() {
		return !changes.isEmpty();
	}
}
