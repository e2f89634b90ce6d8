package org.solmerio.engine.service.permissions;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.permissions.roles.IRole;
import org.solmerio.engine.service.permissions.roles.ProjectRole;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.ProvisionedUserUtils;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.function.SupplierWithException;

/** Utility methods for permissions and role assignments. */
public class PermissionUtils {

	/** Returns the set stored under both keys, creating the inner map and set if needed. */
	public static <K1, K2, V> Set<V> getNestedSetSafe(Map<K1, Map<K2, Set<V>>> map, K1 outerKey, K2 innerKey) {
		return map.computeIfAbsent(outerKey, key -> new HashMap<>()).computeIfAbsent(innerKey,
				key -> new HashSet<>());
	}

	/** Checks that the role change and all its assignments are complete. */
	public static void checkRoleChange(RoleChange roleChange) throws BadRequestException {
		if (roleChange == null) {
			throw new BadRequestException("No role change given.");
		}
		List<RoleAssignment> assignments = new ArrayList<>(roleChange.getAddedRoleAssignments());
		assignments.addAll(roleChange.getRemovedRoleAssignments());
		for (RoleAssignment assignment : assignments) {
			if (StringUtils.isEmpty(assignment.subjectId) || assignment.subjectType == null
					|| StringUtils.isEmpty(assignment.roleName)) {
				throw new BadRequestException("Incomplete role assignment: " + assignment);
			}
		}
	}

	/** Checks the role change as {@link #checkRoleChange(RoleChange)} and that the roles it adds are basic roles. */
	public static void checkBasicRoleChange(RoleChange roleChange, RoleSchema roleSchema) throws BadRequestException {
		checkRoleChange(roleChange);
		for (RoleAssignment assignment : roleChange.getAddedRoleAssignments()) {
			if (roleSchema.getBasicRole(assignment.roleName) == null) {
				throw new BadRequestException("No basic role named '" + assignment.roleName + "'.");
			}
		}
	}

	/** Returns the basic permission scope in which subjects of the given type are managed. */
	public static EBasicPermissionScope getBasicPermissionScopeForSubjectType(ESubjectType subjectType) {
		switch (subjectType) {
		case USER:
			return EBasicPermissionScope.USERS;
		case GROUP:
			return EBasicPermissionScope.GROUPS;
		default:
			throw new BadRequestException("No basic permission scope for subject type " + subjectType);
		}
	}

	/** Checks that a user or group with the given id exists. The indexes are only opened when needed. */
	public static void validateSubjectTypeAndId(ESubjectType subjectType, String subjectId,
			SupplierWithException<UserIndex, StorageException> userIndexSupplier,
			SupplierWithException<UserGroupIndex, StorageException> groupIndexSupplier) throws StorageException {
		boolean exists;
		switch (subjectType) {
		case USER:
			exists = userIndexSupplier.get().getUser(subjectId) != null;
			break;
		case GROUP:
			exists = groupIndexSupplier.get().getUserGroup(subjectId) != null;
			break;
		default:
			throw new BadRequestException("Unsupported subject type " + subjectType);
		}
		if (!exists) {
			throw new BadRequestException("Unknown " + subjectType.readableName + ": " + subjectId);
		}
	}

	/** Stores the default global and project roles that are not stored yet. */
	public static void createDefaultRoles(PermissionIndex permissionIndex) throws StorageException {
		storeIfAbsent(permissionIndex, DefaultGlobalRoles.INSTANCE_ADMIN);
		for (GlobalRole role : DefaultGlobalRoles.CHANGEABLE_GLOBAL_ROLES) {
			storeIfAbsent(permissionIndex, role);
		}
		storeIfAbsent(permissionIndex, DefaultProjectRoles.PROJECT_ADMIN);
		for (ProjectRole role : DefaultProjectRoles.CHANGEABLE_PROJECT_ROLES) {
			storeIfAbsent(permissionIndex, role);
		}
	}

	/** Stores the roles of provisioned users that are not stored yet. */
	public static void createProvisionedUserRoles(PermissionIndex permissionIndex) throws StorageException {
		storeIfAbsent(permissionIndex, ProvisionedUserUtils.PROVISIONED_PROJECT_CREATOR);
		storeIfAbsent(permissionIndex, ProvisionedUserUtils.PROVISIONED_PROJECT_OWNER);
	}

	/** Stores the role unless a role of the same name exists. */
	private static void storeIfAbsent(PermissionIndex permissionIndex, IRole<?> role) throws StorageException {
		String key;
		if (role instanceof GlobalRole) {
			key = PermissionIndexKeyUtils.createGlobalRoleKey(role.getReadableName());
		} else {
			key = PermissionIndexKeyUtils.createProjectRoleKey(role.getReadableName());
		}
		if (!permissionIndex.hasRole(key)) {
			permissionIndex.storeRole(role);
		}
	}

	/**
	 * Gives the admin group all permissions: the instance admin role, the project admin role on all projects and
	 * the owner role on all instances of every basic permission scope.
	 */
	public static void assignAdminPermissions(UserGroup adminGroup, PermissionIndex permissionIndex)
			throws StorageException {
		assignGlobalRole(permissionIndex, adminGroup, DefaultGlobalRoles.INSTANCE_ADMIN);
		permissionIndex.changeGlobalProjectRoleAssignments(
				new RoleChange(adminGroup, DefaultProjectRoles.PROJECT_ADMIN_ROLE_NAME));
		for (EBasicPermissionScope scope : EBasicPermissionScope.values()) {
			permissionIndex.changeGlobalBasicRoleAssignments(scope,
					new RoleChange(adminGroup, EBasicRole.OWNER.getReadableName()));
		}
	}

	/** Assigns the global role to the subject. */
	public static void assignGlobalRole(PermissionIndex permissionIndex, ISubject subject, GlobalRole role)
			throws StorageException {
		permissionIndex.changeGlobalRoleAssignments(new RoleChange(subject, role.getReadableName()));
	}

	/**
	 * Returns the given project IDs the user may view, or the primary IDs of all visible projects if none are given.
	 */
	public static List<PublicProjectId> getVisibleProjectIds(GlobalStorageSystem globalStorageSystem,
			ServicePermissions permissions, List<PublicProjectId> projectIds) throws StorageException {
		if (projectIds == null || projectIds.isEmpty()) {
			List<PublicProjectId> result = new ArrayList<>();
			for (ProjectInfo projectInfo : permissions.getVisibleProjects()) {
				result.add(projectInfo.getPrimaryPublicId());
			}
			return result;
		}
		List<PublicProjectId> result = new ArrayList<>();
		for (PublicProjectId projectId : projectIds) {
			if (permissions.userHasProjectPermission(projectId, EProjectPermission.VIEW)) {
				result.add(projectId);
			}
		}
		return result;
	}
}
