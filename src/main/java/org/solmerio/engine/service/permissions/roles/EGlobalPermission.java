package org.solmerio.engine.service.permissions.roles;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Global permissions are assigned to users or to groups of users and grant a
 * permission to users globally.
 */
@ExportToTypeScript
public enum EGlobalPermission {

	/**
	 * The permission to access administrative services. This mostly affects the
	 * debug services.
	 */
	ACCESS_ADMINISTRATIVE_SERVICES("Access Administrative Services",
			"Allow access to administrative services. Mostly affects debug services."),

	/** The permission to backup global data. */
	BACKUP("Backup Global Data", "Allow backup of global data like users, groups and permissions."),

	/** Create new projects. */
	CREATE_PROJECTS("Create Projects",
			"Allow creation of new projects. The creator has the project administrator role for the project upon creation."),

	/** Create new users. */
	CREATE_USERS("Create Users", "Allow creation of users. The creator has the owner role for the user upon creation."),

	/** Create new groups. */
	CREATE_GROUPS("Create Groups",
			"Allow creation of groups. The creator has the owner role for the group upon creation."),

	/** Create new analysis profiles. */
	CREATE_ANALYSIS_PROFILES("Create Analysis Profiles",
			"Allow creation of analysis profiles. The creator has the owner role for the analysis profile upon creation."),

	/** Create new quality reports. */
	CREATE_QUALITY_REPORTS("Create Quality Reports",
			"Allow creation of quality reports. The creator has the owner role for the quality reports upon creation."),

	/** Create new metric threshold configurations. */
	CREATE_METRIC_THRESHOLD_CONFIGURATIONS("Create Metric Threshold Configurations",
			"Allow creation of metric threshold configurations. The creator has the owner role for the metric threshold configuration upon creation."),

	/** Create new external accounts. */
	CREATE_EXTERNAL_TOOL_ACCOUNTS("Create External Accounts",
			"Allow creation of new external accounts for repository connectors, issue trackers, and so on. The creator has the owner role for the account upon creation."),

	/** Create new external storage backends. */
	CREATE_EXTERNAL_STORAGE_BACKENDS("Configure External Storage Backends",
			"Allow configuring new external storage backends, which are used for storing external analysis results uploaded to Melnevo using the REST API. The creator has the owner role for the account upon creation."),

	/** Administer all dashboards and dashboard templates. */
	ADMIN_DASHBOARDS("Administer Dashboards",
			"Allow viewing, editing and deleting all dashboards and dashboard templates."),

	/** Create new dashboards. */
	CREATE_DASHBOARDS("Create Dashboards",
			"Allow creation of dashboards. The creator has the owner role for the dashboard upon creation."),

	/** Create new dashboard templates. */
	CREATE_DASHBOARD_TEMPLATES("Create Dashboard Templates",
			"Allow creation of dashboard templates. The creator has the owner role for the dashboard template upon creation."),

	/** Create a support request. */
	CREATE_SUPPORT_REQUEST("Create Support Request", "Allow creating and downloading a support request."),

	/** Edit external metrics schema. */
	EDIT_EXTERNAL_METRICS_SCHEMA("Edit External Metrics Schema", "Allow editing the external metrics schema."),

	/** Edit external findings and finding groups. */
	EDIT_EXTERNAL_FINDINGS_SCHEMA("Edit External Findings Schema",
			"Allow editing external findings and finding groups."),

	/** Edit global notification settings. */
	EDIT_GLOBAL_NOTIFICATION_SETTINGS("Edit Global Notification Settings",
			"Allow editing global notification settings."),

	/** Edit server options. */
	EDIT_SERVER_OPTIONS("Edit Server Options",
			"Allow editing server options via the settings page of the admin perspective."),

	/** Assign global roles to users or groups. */
	EDIT_GLOBAL_ROLES("Assign Global Roles", "Allow assigning global roles to users or groups."),

	/**
	 * Edit roles. This is not the permission to assign a role to other users or
	 * groups, but the permission to change which permissions are part of a
	 * specific role. Note that a role edit affects all role assignments of that
	 * role.
	 */
	EDIT_ROLES("Edit Roles",
			"Allow editing the permissions of global- and project roles. Note that a role edit affects all role assignments of that role."),

	/** View system status. */
	VIEW_SYSTEM_STATUS("View System Status", "Allow viewing the system status via the system perspective.");

	/** The readable name. */
	public final String readableName;

	/** Short description of the permission. */
	public final String description;

	/** Constructor. */
	private EGlobalPermission(String readableName, String description) {
		// The readable name is a plain label. Constants are matched by their Java name, so
		// renaming or removing one breaks every reference to it, including the createPermission
		// links in EBasicPermissionScope.
		this.readableName = readableName;
		// The description is free text and is never parsed. The CREATE_* entries state that the
		// creator receives the owner role, so keep that wording in step with whatever grants the
		// role. Declaration order fixes ordinal() and the iteration order of any EnumSet of these
		// constants, so new constants belong at the end if stored or exported order matters.
		this.description = description;
	}
}
