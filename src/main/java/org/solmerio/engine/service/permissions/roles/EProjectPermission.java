package org.solmerio.engine.service.permissions.roles;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Possible permissions that are used in scopes that refer to a project to
 * manage resources within the project like baselines or tasks.
 */
@ExportToTypeScript
public enum EProjectPermission {

	/** Allows to view the project in project-specific perspectives. */
	VIEW("View Project", "View the project in project-specific perspectives."),

	/** Allows project configuration and pausing/starting an analysis. */
	EDIT("Edit Project", "Edit the project configuration and pause/start the project analysis."),

	/** Allows deleting a project. */
	DELETE("Delete Project", "Delete the project."),

	/**
	 * Allows creation, editing and deleting of baselines contained in the
	 * project.
	 */
	EDIT_BASELINES("Edit Baselines", "Create, edit and delete baselines for the project."),

	/**
	 * Allows creation, editing and deletion of tasks contained in the project.
	 */
	EDIT_TASKS("Edit Tasks", "Create, edit and delete tasks for the project."),

	/** Allow changing the status of tasks in a project. */
	UPDATE_TASK_STATUS("Update Task Status", "Update the status of a project task."),

	/** Allows flagging red findings as tolerated or false positive. */
	EXCLUDE_RED_FINDINGS("Flag Red Findings", "Flag red findings as tolerated or false positive."),

	/** Allows flagging yellow findings as tolerated or false positive. */
	EXCLUDE_YELLOW_FINDINGS("Flag Yellow Findings", "Flag yellow findings as tolerated or false positive."),

	/**
	 * Allows creation, editing and deletion of architectures within the
	 * project.
	 */
	EDIT_ARCHITECTURES("Edit Architectures", "Create, edit and delete architectures for the project."),

	/** Allows to edit queries for issues in the project. */
	EDIT_ISSUE_QUERIES("Edit Issue Queries", "Edit issue queries of the project."),

	/** Allows to edit queries for specification items in the project. */
	EDIT_SPEC_ITEM_QUERIES("Edit Specification Item Queries", "Edit specification item queries of the project."),

	/** Allows to edit queries for test in the project. */
	EDIT_TEST_QUERIES("Edit Test Queries", "Edit test queries of the project."),

	/** Allows computing a ranking of the tests from a given list. */
	TEST_SELECTION_RANKING("Perform Test Ranking", "Compute a ranking of the tests from a given list."),

	/** Perform external uploads to the project. */
	EXTERNAL_UPLOADS("Perform External Uploads", "Perform external uploads to the project."),

	/** Trigger a repository update on a commit hook. */
	TRIGGER_COMMIT_HOOK("Trigger Commit Hook",
			"Trigger scheduling a repository update trigger on a commit hook for a repository of the project."),

	/** Allows creating backups of the project data. */
	BACKUP_DATA("Backup Project Data", "Create backups of project data."),

	/**
	 * The permission to manage role assignments for the project. This
	 * effectively allows the user to grant permissions to other users or
	 * groups.
	 */
	EDIT_ROLES("Assign Roles",
			"Edit role assignments of the project to grant a set of permissions to other users or group members within the project."),

	/** Allows editing the project options. */
	EDIT_PROJECT_OPTION("Edit Project Options", "Edit project options."),

	/** Allows viewing data of other users in the project. */
	VIEW_ALL_USER_DATA("View All User Data",
			"View data from other users in the project in case the data privacy option is enabled."),

	/** Allow changing the resolution of a task in a project. */
	UPDATE_TASK_RESOLUTION("Update Task Resolution", "Update the resolution of a project task."),

	/** Allow editing quality retrospectives. */
	EDIT_RETROSPECTIVES("Edit Retrospectives", "Create, edit and delete quality retrospectives for the project.");

	/** The readable name. */
	public final String readableName;

	/** Short description of the permission. */
	public final String description;

	/** Constructor. */
	private EProjectPermission(String readableName, String description) {
		// Several constants share names with EBasicPermission (VIEW, EDIT, DELETE, EDIT_ROLES),
		// and EDIT_ROLES even has the same label "Assign Roles". They are still different types
		// and cannot be mixed in one Set.
		this.readableName = readableName;
		// The description is free text for display only. Declaration order fixes ordinal() and
		// EnumSet iteration order, so insert new constants at the end rather than in between if
		// anything relies on that order. VIEW_ALL_USER_DATA only matters when the project's data
		// privacy option is enabled, as its text says.
		this.description = description;
	}
}
