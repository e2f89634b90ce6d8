package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.solmerio.engine.service.permissions.roles.IRole;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The roles that can be assigned on an instance together with the assignments made so far. */
@ExportToTypeScript
public class RolesWithAssignments {

	/** The roles to select from. */
	@JsonProperty("roles")
	public final @ExportAsType("Array<object>") Set<? extends IRole<?>> roles;

	/** The current assignments. */
	@JsonProperty("roleAssignments")
	public final Set<RoleAssignmentWithGlobalInfo> roleAssignments;

	public RolesWithAssignments(Set<? extends IRole<?>> roles, Set<RoleAssignmentWithGlobalInfo> roleAssignments) {
		this.roles = roles;
		this.roleAssignments = roleAssignments;
	}
}
