package org.solmerio.engine.service.permissions;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;

/**
 * All roles known to the system: the global and project roles stored in the {@link PermissionIndex} and the fixed
 * {@link EBasicRole}s. Roles are identified by their readable name.
 */
public class RoleSchema {

	/** The global roles by name. */
	private final Map<String, GlobalRole> globalRoles = new TreeMap<>();

	/** The project roles by name. */
	private final Map<String, ProjectRole> projectRoles = new TreeMap<>();

	/** Constructor. */
	RoleSchema(Collection<GlobalRole> globalRoles, Collection<ProjectRole> projectRoles) {
		globalRoles.forEach(role -> this.globalRoles.put(role.getReadableName(), role));
		projectRoles.forEach(role -> this.projectRoles.put(role.getReadableName(), role));
	}

	/** Returns all global roles. */
	public Set<GlobalRole> getGlobalRoles() {
		return new HashSet<>(globalRoles.values());
	}

	/** Returns all project roles. */
	public Set<ProjectRole> getProjectRoles() {
		return new HashSet<>(projectRoles.values());
	}

	/** Returns the global role with the given name or null. */
	public GlobalRole getGlobalRole(String roleName) {
		return globalRoles.get(roleName);
	}

	/** Returns the project role with the given name or null. */
	public ProjectRole getProjectRole(String roleName) {
		return projectRoles.get(roleName);
	}

	/** Returns the basic role with the given name or null. */
	public EBasicRole getBasicRole(String roleName) {
		for (EBasicRole role : EBasicRole.values()) {
			if (role.getReadableName().equals(roleName)) {
				return role;
			}
		}
		return null;
	}
}
