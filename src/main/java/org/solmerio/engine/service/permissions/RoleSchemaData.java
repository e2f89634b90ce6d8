package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The global and project roles of the {@link RoleSchema} as sent to clients. */
@ExportToTypeScript
public class RoleSchemaData {

	/** All global roles. */
	@JsonProperty("globalRoles")
	public final Set<GlobalRole> globalRoles;

	/** All project roles. */
	@JsonProperty("projectRoles")
	public final Set<ProjectRole> projectRoles;

	public RoleSchemaData(Set<GlobalRole> globalRoles, Set<ProjectRole> projectRoles) {
		this.globalRoles = globalRoles;
		this.projectRoles = projectRoles;
	}
}
