/*
 * Bundles one set of global role changes for JSON transfer under the listed property names, and is
 * exported as a TypeScript type. It holds a change for global roles, a change for global project
 * roles and a map from each basic permission scope to that scope's change.
 */
package org.solmerio.engine.service.permissions.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.solmerio.engine.service.permissions.RoleChange;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class GlobalRoleChanges {

	@JsonProperty("globalRolesChange")
	public final RoleChange globalRolesChange;

	@JsonProperty("globalProjectRolesChange")
	public final RoleChange globalProjectRolesChange;

	@JsonProperty("globalBasicRoleChangesByScope")
	public final Map<EBasicPermissionScope, RoleChange> globalBasicRoleChangesByScope;

	public GlobalRoleChanges(RoleChange globalRolesChange,
			RoleChange globalProjectRolesChange,
			Map<EBasicPermissionScope, RoleChange> globalBasicRoleChangesByScope) {
		this.globalRolesChange = globalRolesChange;
		this.globalProjectRolesChange = globalProjectRolesChange;
		this.globalBasicRoleChangesByScope = globalBasicRoleChangesByScope;
	}
}
