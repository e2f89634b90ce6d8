package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.service.permissions.roles.EConfigurationFeature;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Broad summary of a user's permissions
 */
@ExportToTypeScript
public class PermissionSummary {

	/** Features that are configured to be available for the user (plus access features) */
	@JsonProperty("accessibleFeatures")
	public final Set<EConfigurationFeature> accessibleFeatures;

	/** Set of global permissions of the user */
	@JsonProperty("globalPermissions")
	public final Set<EGlobalPermission> globalPermissions;

	/** Set of globally available project permissions */
	@JsonProperty("globalProjectPermissions")
	public final Set<EProjectPermission> globalProjectPermissions;

	/** Mapping from project IDs to lists of permissions that exist for them */
	@JsonProperty("projectPermissions")
	public final Map<IProjectId, Set<EProjectPermission>> projectPermissions;

	/**
	 * Stores the given collections as they are, without copying.
	 */
	public PermissionSummary(
			Set<EConfigurationFeature> accessibleFeatures,
			Set<EGlobalPermission> globalPermissions,
			Set<EProjectPermission> globalProjectPermissions,
			Map<IProjectId, Set<EProjectPermission>> projectPermissions
	) {
		this.accessibleFeatures = accessibleFeatures;
		this.globalPermissions = globalPermissions;
		this.globalProjectPermissions = globalProjectPermissions;
		this.projectPermissions = projectPermissions;
	}

	/**
	 * Checks whether the given user is an admin (which they are when they have
	 * access to the administrative services permission).
	 */
	public boolean isAdmin() {
		// Admin status depends on this one permission alone. The instance admin role holds every
		// global permission, so it always counts as admin.
		return this.globalPermissions.contains(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES);
	}
}
