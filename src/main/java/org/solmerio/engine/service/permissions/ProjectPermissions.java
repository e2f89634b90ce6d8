package org.solmerio.engine.service.permissions;

import jakarta.ws.rs.ForbiddenException;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.logging.AuditLogs;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The project permissions of a user: those valid for all projects and those granted per project ID. A project's
 * permissions are the union over all of its public IDs.
 */
public class ProjectPermissions {

	/** Permissions on all projects. */
	private final Set<EProjectPermission> globalProjectPermissions = EnumSet.noneOf(EProjectPermission.class);

	/** Permissions by project ID (as string). */
	private final Map<String, Set<EProjectPermission>> permissionsByProject = new HashMap<>();

	/** The IDs under which permissions were granted. */
	private final Map<String, IProjectId> projectIds = new HashMap<>();

	/** Adds the permissions of the role for all projects (ignored if null). */
	void addGlobalProjectPermissions(ProjectRole role) {
		if (role != null) {
			globalProjectPermissions.addAll(role.getPermissions());
		}
	}

	/** Adds the permissions of the role for the project (ignored if null). */
	void addProjectPermission(IProjectId projectId, ProjectRole role) {
		if (role != null) {
			projectIds.put(projectId.toString(), projectId);
			permissionsByProject.computeIfAbsent(projectId.toString(), key -> EnumSet.noneOf(EProjectPermission.class))
					.addAll(role.getPermissions());
		}
	}

	/** Returns the IDs of the projects the user may view through a project-specific grant. */
	public Set<IProjectId> getVisibleProjectIds() {
		Set<IProjectId> result = new HashSet<>();
		permissionsByProject.forEach((projectId, permissions) -> {
			if (permissions.contains(EProjectPermission.VIEW)) {
				result.add(projectIds.get(projectId));
			}
		});
		return result;
	}

	/** Returns the permissions valid for all projects. */
	public Set<EProjectPermission> getGlobalProjectPermissions() {
		return globalProjectPermissions;
	}

	/** Returns whether the permission is granted for all projects or for any single one. */
	public boolean hasAnyProjectPermission(EProjectPermission permission) {
		return globalProjectPermissions.contains(permission) || permissionsByProject.values().stream()
				.anyMatch(permissions -> permissions.contains(permission));
	}

	/** Returns a lookup by project ID string. */
	public PermissionLookup<EProjectPermission> getProjectPermissionLookup() {
		return new PermissionLookup<>(globalProjectPermissions, permissionsByProject);
	}

	/**
	 * Returns whether the permission is granted on the project, through any of its public IDs if the project can be
	 * resolved.
	 */
	public boolean hasProjectPermission(ProjectIndex projectIndex, IProjectId projectId,
			EProjectPermission permission) throws StorageException {
		return getPermissions(projectIndex, projectId).contains(permission);
	}

	/** Returns the permissions on the project, including the global ones. */
	public Set<EProjectPermission> getPermissions(ProjectIndex projectIndex, IProjectId projectId)
			throws StorageException {
		if (projectId == null) {
			return globalProjectPermissions;
		}
		Optional<ProjectInfo> projectInfo = projectIndex.tryResolveProject(projectId);
		if (projectInfo.isEmpty()) {
			// no permission holds in a project that does not exist: the permission checks answer 404 for it
			return EnumSet.noneOf(EProjectPermission.class);
		}
		List<String> ids = CollectionUtils.map(projectInfo.get().getPublicIds(), Object::toString);
		return getProjectPermissionLookup().getPermissions(ids);
	}

	/** Checks that the permission is granted on the project, throws a {@link ForbiddenException} otherwise. */
	public void checkProjectPermission(ProjectIndex projectIndex, IProjectId projectId, EProjectPermission permission)
			throws StorageException, ForbiddenException {
		if (!hasProjectPermission(projectIndex, projectId, permission)) {
			String message = "The current user doesn't have the permission '" + permission.readableName
					+ "' in project " + projectId;
			AuditLogs.failedProjectPermissionCheck(permission, message);
			throw new ForbiddenException(message);
		}
	}
}
