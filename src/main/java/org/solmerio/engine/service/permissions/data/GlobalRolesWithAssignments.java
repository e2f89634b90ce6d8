/*
 * Pairs a set of GlobalRole objects with a set of assignment strings. They are serialized as JSON
 * under globalRoles and globalRoleAssignments and exported as a TypeScript type.
 */
package org.solmerio.engine.service.permissions.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Results returned by the REST API */
@ExportToTypeScript
public class GlobalRolesWithAssignments {

	@JsonProperty("globalRoles")
	public final Set<GlobalRole> globalRoles;

	@JsonProperty("globalRoleAssignments")
	public final Set<String> globalRoleAssignments;

	public GlobalRolesWithAssignments(Set<GlobalRole> globalRoles, Set<String> globalRoleAssignments) {
		this.globalRoles = globalRoles;
		this.globalRoleAssignments = globalRoleAssignments;
	}
}
