package com.melnevo.service.tasks;

import java.util.Comparator;
import java.util.function.Function;

import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The properties tasks can be sorted by. */
@ExportToTypeScript
public enum ETaskSortProperty {

	/** By ID. */
	ID(Task::getId),

	/** By subject. */
	SUBJECT(Task::getSubject),

	/** By author. */
	AUTHOR(Task::getAuthor),

	/** By assignee. */
	ASSIGNEE(Task::getAssignee),

	/** By creation time. */
	CREATED(Task::getCreated),

	/** By status. */
	STATUS(Task::getStatus),

	/**
	 * By the findings summary; this needs the resolved tasks and is sorted there, so the comparator of a task keeps
	 * the ID order.
	 */
	SUMMARY(Task::getId);

	/** Extracts the sorted value from a task. */
	private final Function<Task, ? extends Comparable<?>> extractor;

	ETaskSortProperty(Function<Task, ? extends Comparable<?>> extractor) {
		this.extractor = extractor;
	}

	/** Returns a comparator ordering tasks ascending by this property, tasks without a value first. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Comparator<Task> createComparator() {
		return Comparator.comparing(task -> (Comparable) extractor.apply(task),
				Comparator.nullsFirst(Comparator.naturalOrder()));
	}
}
