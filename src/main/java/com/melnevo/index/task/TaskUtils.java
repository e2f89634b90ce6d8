package com.melnevo.index.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.shared.data.ETaskResolution;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** Utility methods for tasks: tags, filtering and the change comments that document edits. */
public class TaskUtils {

	/** Returns the tags used by the given tasks, sorted and without duplicates. */
	public static List<String> getAllTags(List<Task> tasks) {
		Set<String> tags = new TreeSet<>();
		for (Task task : tasks) {
			if (task.getTags() != null) {
				tags.addAll(task.getTags());
			}
		}
		return new ArrayList<>(tags);
	}

	/** Returns the tasks with one of the given statuses. */
	public static List<Task> filterTasksByStatus(List<Task> tasks, Set<ETaskStatus> statuses) {
		return CollectionUtils.filter(tasks, task -> statuses.contains(task.getStatus()));
	}

	/**
	 * Adds a change comment to the task for the change of its status and resolution to the given values (before the
	 * task's fields are changed). Nothing is added if neither differs.
	 */
	public static void documentStatusChange(ETaskStatus status, ETaskResolution resolution, Task task,
			IMelnevoServiceInfo serviceInfo) {
		List<String> changes = new ArrayList<>();
		if (task.getStatus() != status) {
			changes.add("Changed status from '" + Objects.toString(task.getStatus(), "") + "' to '" + status + "'");
		}
		if (task.getResolution() != resolution) {
			changes.add("Changed resolution from '" + Objects.toString(task.getResolution(), "") + "' to '"
					+ resolution + "'");
		}
		addChangeComment(task, changes, serviceInfo);
	}

	/** Adds a change comment to the updated task of the diff listing its changes. Nothing is added without changes. */
	public static void documentChanges(TaskDiff taskDiff, IMelnevoServiceInfo serviceInfo) {
		addChangeComment(taskDiff.getUpdatedTask(), taskDiff.getChanges(), serviceInfo);
	}

	private static void addChangeComment(Task task, List<String> changes, IMelnevoServiceInfo serviceInfo) {
		if (changes.isEmpty()) {
			return;
		}
		task.addComment(serviceInfo.getUser().getUsername(), DateTimeUtils.millisNow(), String.join("\n", changes),
				true);
	}
}
