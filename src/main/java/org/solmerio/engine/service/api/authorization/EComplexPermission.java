package org.solmerio.engine.service.api.authorization;

import java.util.function.Function;

import org.solmerio.engine.service.permissions.ServicePermissions;

/**
 * Each constant pairs a predicate on ServicePermissions with the description sent to clients in
 * the 403 message. The Javadoc repeats the description, so both must be changed together.
 */
public enum EComplexPermission {
	/**
	 * User must permissions configure users or groups or have permissions to edit
	 * global notification settings or to create backups.
	 */
	MAY_ACCESS_ADMIN_PERSPECTIVE(ServicePermissions::mayAccessAdminPerspective,
			"User must permissions configure users or groups or have permissions to edit global notification settings or to create backups."),

	/**
	 * User must have permission to either configure projects, analysis profiles,
	 * metric threshold configurations or permission to edit external findings or
	 * metrics schemas.
	 */
	MAY_ACCESS_PROJECTS_PERSPECTIVE(ServicePermissions::mayAccessProjectsPerspective,
			"User must have permission to either configure projects, analysis profiles, metric threshold configurations or permission to edit external findings or metrics schemas."),

	/**
	 * User must either have the permission to create analysis profiles, or the
	 * permission to view any existing analysis profile.
	 */
	MAY_CONFIGURE_ANALYSIS_PROFILES(ServicePermissions::mayConfigureAnalysisProfiles,
			"User must either have the permission to create analysis profiles, or the permission to view any existing analysis profile."),

	/**
	 * User must have audit support included in the license.
	 */
	MAY_ACCESS_AUDIT_PERSPECTIVE(ServicePermissions::mayAccessAuditPerspective,
			"User must have audit support included in the license."),

	/**
	 * User must be provisioned from e.g. GitHub.
	 */
	MAY_ACCESS_REPOSITORIES_PERSPECTIVE(ServicePermissions::mayAccessRepositoriesPerspective,
			"User must be provisioned from e.g. GitHub."),

	/**
	 * User must either have the permission to view system status or the permission
	 * to access administrative services
	 */
	MAY_RETRIEVE_GLOBAL_ANALYSIS_PROGRESS(ServicePermissions::mayRetrieveGlobalAnalysisProgress,
			"User must either have the permission to view system status or the permission to access administrative services"),

	/**
	 * User must either have the global permission to create projects, or the
	 * permission to view any existing project.
	 */
	MAY_CONFIGURE_PROJECTS(ServicePermissions::mayConfigureProjects,
			"User must either have the global permission to create projects, or the permission to view any existing project."),

	/**
	 * User must have the permission to configure external accounts.
	 */
	MAY_CONFIGURE_EXTERNAL_CREDENTIALS(ServicePermissions::mayConfigureExternalCredentials,
			"User must have the permission to configure external accounts."),

	/**
	 * User must have the permission to edit or create groups or users to view
	 * authentication servers.
	 */
	MAY_VIEW_AUTHENTICATION_SERVERS(ServicePermissions::mayViewAuthenticationServers,
			"User must have the permission to edit or create groups or users to view authentication servers.");

	/**
	 * The function returns a boxed Boolean. A null result would throw NullPointerException when
	 * hasPermission unboxes it.
	 */
	private final Function<ServicePermissions, Boolean> permissionCheck;
	private final String description;

	/**
	 * The description is client-visible text, not only documentation.
	 */
	EComplexPermission(Function<ServicePermissions, Boolean> permissionCheck, String description) {
		this.permissionCheck = permissionCheck;
		this.description = description;
	}

	/**
	 * Returns true if the user has this complex permission, false otherwise.
	 */
	public boolean hasPermission(ServicePermissions servicePermissions) {
		// Unboxing happens here, so the predicate must never return null.
		return permissionCheck.apply(servicePermissions);
	}

	/**
	 * Returns the description of this complex permission.
	 */
	public String getDescription() {
		return description;
	}
}
