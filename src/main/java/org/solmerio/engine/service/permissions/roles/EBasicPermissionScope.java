package org.solmerio.engine.service.permissions.roles;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The basic permission scopes, each with a readable name and the global
 * permission needed to create new instances of the scope.
 */
@ExportToTypeScript
public enum EBasicPermissionScope {

	/** The basic permission scope for user manager entries. */
	USERS("User", EGlobalPermission.CREATE_USERS),

	/** The basic permission scope for user group manager entries. */
	GROUPS("Group", EGlobalPermission.CREATE_GROUPS),

	/** The basic permission scope for analysis profiles. */
	ANALYSIS_PROFILES("Analysis Profile", EGlobalPermission.CREATE_ANALYSIS_PROFILES),

	/** The basic permission scope for metric threshold configurations. */
	METRIC_THRESHOLD_CONFIGURATIONS("Metric Threshold Configuration",
			EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS),

	/** The basic permission scope for external tool accounts. */
	EXTERNAL_TOOL_ACCOUNTS("External Accounts", EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS),

	/** The basic permission scope for external storage backends. */
	EXTERNAL_STORAGE_BACKENDS("External Storage Backends", EGlobalPermission.CREATE_EXTERNAL_STORAGE_BACKENDS),

	/** The basic permission scope for quality reports. */
	REPORTS("Quality Report", EGlobalPermission.CREATE_QUALITY_REPORTS),

	/** The basic permission scope for dashboards. */
	DASHBOARDS("Dashboard", EGlobalPermission.CREATE_DASHBOARDS),

	/** The basic permission scope for dashboard templates. */
	DASHBOARD_TEMPLATES("Dashboard Templates", EGlobalPermission.CREATE_DASHBOARD_TEMPLATES);

	/** The readable name. */
	public final String readableName;

	/** The global permission required to create new instances of this scope. */
	public final EGlobalPermission createPermission;

	/** Constructor. */
	private EBasicPermissionScope(String readableName, EGlobalPermission createPermission) {
		// The label is set by hand and does not follow the constant name. For example,
		// EXTERNAL_TOOL_ACCOUNTS reads "External Accounts".
		this.readableName = readableName;
		// Ties each scope to the global permission that creating an instance requires. Nothing
		// here stops two scopes from sharing one permission, so keep both enums in step when
		// adding a scope.
		this.createPermission = createPermission;
	}
}
