package org.solmerio.engine.service.permissions;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This class wraps several modifying operations to the {@link PermissionIndex}
 * and utility methods related to them. Most methods check the required
 * {@link UserPermissions} before executing the command.
 */
public class PermissionModifier {

	private final PermissionIndex permissionIndex;

	private final ProjectIndex projectIndex;

	private final UserPermissions userPermissions;

	/** Create a new assignment modifier. */
	public PermissionModifier(ProjectIndex projectIndex, PermissionIndex permissionIndex,
			UserPermissions userPermissions) {
		this.permissionIndex = permissionIndex;
		this.userPermissions = userPermissions;
		this.projectIndex = projectIndex;
	}

	/**
	 * Marks the currently logged in user as the owner of the given resource.
	 *
	 * @param instanceId ID of the resource to mark as owned.
	 */
	public void makeCurrentUserOwner(
			EBasicPermissionScope permissionScope,
			String instanceId
	) throws StorageException {
		// Owning an instance requires the global create permission tied to its scope.
		var createPermission = permissionScope.createPermission;
		userPermissions.checkGlobalPermission(createPermission);
		this.permissionIndex.makeOwner(userPermissions.getLoggedInUserChecked(), permissionScope, instanceId);
	}

	/**
	 * Makes the currently logged in user a project admin of the given project.
	 */
	public void makeCurrentUserProjectAdmin(ProjectInfo projectInfo) throws StorageException {
		// Making oneself project admin is tied to the right to create projects.
		this.userPermissions.checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);
		this.makeUserProjectAdmin(this.userPermissions.getLoggedInUserChecked(), projectInfo);
	}

	/**
	 * Removes the currently logged in user from being the project admin for the given
	 * project.
	 */
	public void removeCurrentUserAsProjectAdmin(ProjectInfo projectInfo) throws StorageException {
		// Performs no permission check of its own, and acts only on the logged-in user.
		this.permissionIndex.removeProjectAdmin(this.userPermissions.getLoggedInUserChecked(), projectInfo);
	}

	/**
	 * Marks the subject as project admin for the given project.
	 *
	 * @param subject     Subject to make the project admin.
	 * @param projectInfo The project to make the subject admin of.
	 */
	private void makeUserProjectAdmin(ISubject subject, ProjectInfo projectInfo) throws StorageException {
		this.permissionIndex.makeProjectAdmin(subject, projectInfo);
	}

	/**
	 * Changes global the role assignments given by the change.
	 */
	public void changeGlobalRoleAssignments(RoleChange change) throws StorageException {
		// An empty change skips both the permission check and the write, so a no-op succeeds
		// without EDIT_GLOBAL_ROLES.
		if (change.hasChange()) {
			userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES);
			permissionIndex.changeGlobalRoleAssignments(change);
		}
	}

	/** Changes the project roles for the given project. */
	public void changeProjectRoleAssignments(IProjectId projectId, RoleChange change) throws StorageException {
		// Needs EDIT_ROLES on this specific project, not globally.
		this.userPermissions.getProjectPermissions().checkProjectPermission(this.projectIndex, projectId, EProjectPermission.EDIT_ROLES);
		this.permissionIndex.changeProjectRoleAssignments(projectId, change);
	}

	/** Changes the global project roles. */
	public void changeProjectRoleAssignments(RoleChange change) throws StorageException {
		// Global project role assignments are guarded by EDIT_GLOBAL_ROLES, like global role
		// assignments.
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES);
		permissionIndex.changeGlobalProjectRoleAssignments(change);
	}

	/** Changes the basic roles for the given scope and the instance */
	public void changeBasicRoleAssignments(EBasicPermissionScope permissionScope, String instanceId, RoleChange change) throws StorageException {
		// A global basic EDIT_ROLES for the scope also passes, because hasBasicPermission merges
		// global and instance grants.
		userPermissions.getBasicPermissions().checkBasicPermission(permissionScope, instanceId, EBasicPermission.EDIT_ROLES);
		permissionIndex.changeBasicRoleAssignments(permissionScope, instanceId, change);
	}

	/** Changes the global basic roles for the given scope. */
	public void changeBasicRoleAssignments(EBasicPermissionScope permissionScope, RoleChange change) throws StorageException {
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES);
		permissionIndex.changeGlobalBasicRoleAssignments(permissionScope, change);
	}

	/**
	 * Removes all non-global role assignments for a basic permission instance.
	 */
	public void removeBasicRoleInstanceAssignments(EBasicPermissionScope permissionScope, String instanceId)
			throws StorageException {
		// Global assignments are kept. Only instance assignments are removed.
		Set<RoleAssignment> removedRoles = new HashSet<>();

		Set<RoleAssignmentWithGlobalInfo> roles = permissionIndex.getBasicRoles(permissionScope, instanceId);
		roles.forEach(role -> {
			if (!role.isGlobal)
				removedRoles.add(role);
		});

		// Goes through the checked method, so the caller needs EDIT_ROLES on the instance even
		// when nothing is removed. Otherwise a ForbiddenException is thrown.
		changeBasicRoleAssignments(permissionScope, instanceId, new RoleChange(Collections.emptySet(), removedRoles));
	}

	/** Sets a custom global {@link GlobalRole}. */
	public void setGlobalRole(GlobalRole globalRole, String oldGlobalRoleName) throws StorageException {
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		// The index takes the old name first, the reverse of this method's parameter order.
		permissionIndex.setGlobalRole(oldGlobalRoleName, globalRole);
	}

	/** Sets a custom project {@link ProjectRole}. */
	public void setProjectRole(ProjectRole projectRole, String oldProjectRoleName) throws StorageException {
		this.userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		this.permissionIndex.setProjectRole(oldProjectRoleName, projectRole);
	}

	/** Removes a custom {@link GlobalRole}. */
	public void removeGlobalRole(String globalRoleName) throws StorageException {
		userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		permissionIndex.removeGlobalRole(globalRoleName);
	}

	/** Removes a custom {@link ProjectRole}. */
	public void removeProjectRole(String projectRoleName) throws StorageException {
		this.userPermissions.checkGlobalPermission(EGlobalPermission.EDIT_ROLES);
		this.permissionIndex.removeProjectRole(projectRoleName);
	}

	/**
	 * Removes all project role assignments given to subjects for the project.
	 * Only the global project role assignments will be kept.
	 */
	public void removeAllProjectRoleAssignments(ProjectInfo project) throws StorageException {
		PublicProjectId primaryId = project.getPrimaryPublicId();
		// Permission is checked once, against the primary ID, and then applied to every public ID
		// of the project.
		this.userPermissions.getProjectPermissions().checkProjectPermission(this.projectIndex, primaryId, EProjectPermission.EDIT_ROLES);

		for (IProjectId projectId : project.getPublicIds()) {
			Set<RoleAssignmentWithGlobalInfo> roles = this.permissionIndex.getProjectRoles(projectId);
			Set<RoleAssignment> removedRoles = new HashSet<>();
			for (RoleAssignmentWithGlobalInfo projectRole : roles) {
				if (!projectRole.isGlobal) {
					removedRoles.add(projectRole);
				}
			}
			// Removal only, with nothing added. The index is called directly, so the other IDs get
			// no separate permission check.
			RoleChange change = new RoleChange(CollectionUtils.emptySet(), removedRoles);
			this.permissionIndex.changeProjectRoleAssignments(projectId, change);
		}
	}
}
