/*
 * Computes and caches each user's effective permissions. getUserPermissions works inside the
 * shared permission cache and returns a cached entry when one exists. Otherwise it folds the role
 * assignments of the user and all of its groups into a new UserPermissions, then adds the
 * assignments held by every project that first pass made visible. It then derives configuration
 * features, grants access to the user's own account, groups and fellow members, and extends
 * group-scoped basic permissions to each group's members, before caching the result.
 */
package org.solmerio.engine.service.permissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.index.shared.ProjectSubject;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EConfigurationFeature;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.ProvisionedUserUtils;
import org.solmerio.engine.service.user.UserGroupIndex;

public class UserPermissionsProvider {

	/**
	 * Resolves which groups a user belongs to, and looks up groups by name when group permissions
	 * are copied to their members.
	 */
	private final UserGroupIndex groupIndex;

	/**
	 * Supplies the role schema and the role assignments of users, groups and projects.
	 */
	private final PermissionIndex permissionIndex;

	/**
	 * Guards the shared cache of computed permissions, so lookups and stores run through
	 * getOrUpdate.
	 */
	private final SynchronizedCacheAccess<PermissionCache> permissionCacheAccess;

	public UserPermissionsProvider(UserGroupIndex groupIndex,
			PermissionIndex permissionIndex,
			SynchronizedCacheAccess<PermissionCache> permissionCacheAccess) {
		this.groupIndex = groupIndex;
		this.permissionIndex = permissionIndex;
		this.permissionCacheAccess = permissionCacheAccess;
	}

	/**
	 * Adds the given global roles and project roles assigned to a subject to the
	 * user permissions.
	 */
	private static void addPermissionsFromRoleAssignments(UserPermissions userPermissions,
			SubjectRoleAssignments roleAssignments, RoleSchema roleSchema) {

		// Role names are resolved through the schema one at a time; each resolved role's
		// permissions are added to what was collected from earlier subjects, so several subjects'
		// grants accumulate in one UserPermissions.
		ProjectPermissions projectPermissions = userPermissions.getProjectPermissions();

		roleAssignments.getGlobalRoleNames()
				.forEach(roleName -> userPermissions.addGlobalPermissions(roleSchema.getGlobalRole(roleName)));
		roleAssignments.getGlobalProjectRoles().forEach(
				roleName -> projectPermissions.addGlobalProjectPermissions(roleSchema.getProjectRole(roleName)));
		// Project roles arrive as a map from project id to role names; each name is resolved and
		// added for that project alone.
		roleAssignments.getProjectRoles().forEach(
				(projectId, roleNames) -> roleNames.forEach(
						roleName -> projectPermissions.addProjectPermission(projectId,
								roleSchema.getProjectRole(roleName))));

		BasicPermissions basicPermissions = userPermissions.getBasicPermissions();
		// Every scope is visited, so global and per-instance basic roles are applied for all
		// scopes in one call.
		for (EBasicPermissionScope permissionScope : EBasicPermissionScope.values()) {
			roleAssignments.getGlobalBasicRoles(permissionScope)
					.forEach(roleName -> basicPermissions.addGlobalBasicPermission(permissionScope,
							roleSchema.getBasicRole(roleName)));
			roleAssignments.getBasicRoles(permissionScope).forEach(
					(instanceId, roleNames) -> roleNames.forEach(
							roleName -> basicPermissions.addBasicPermission(permissionScope, instanceId,
									roleSchema.getBasicRole(roleName))));
		}
	}

	/**
	 * Index lookups may throw StorageException, which propagates to the caller. A null user gets
	 * an empty UserPermissions, and the cache is never consulted for it.
	 */
	public UserPermissions getUserPermissions(User user) throws StorageException {

		if (user == null) {
			// unknown user gets nothing
			return new UserPermissions();
		}

		// The lookup, the computation and the store below all run inside one getOrUpdate call.
		return permissionCacheAccess.getOrUpdate(permissionCache -> {
			UserPermissions userPermissions = permissionCache.getUserPermissions(user);
			if (userPermissions != null) {
				return userPermissions;
			}

			// Get user groups of the user
			List<UserGroup> groups = groupIndex.getGroupsForUser(user);
			// Sized for all groups plus the user, who is added last.
			List<ISubject> subjects = new ArrayList<>(groups.size() + 1);
			subjects.addAll(groups);
			subjects.add(user);

			// First pass: calculate user-specific and globalproject permissions
			UserPermissions newUserPermissions = new UserPermissions(user);
			RoleSchema roleSchema = permissionIndex.getRoleSchema();
			// The first pass covers global, global-project, project and basic roles of the user
			// and its groups; it also fixes which projects count as visible.
			permissionIndex.getSubjectRoleAssignments(subjects)
					.forEach(roleAssignment -> addPermissionsFromRoleAssignments(newUserPermissions,
							roleAssignment, roleSchema));

			// Second pass: calculate project specific permissions
			List<? extends ISubject> projects = newUserPermissions.getProjectPermissions().getVisibleProjectIds().stream()
					.map(projectId -> new ProjectSubject(projectId)).toList();
			// The second pass fetches the assignments held by each project visible after the first
			// pass. For example, if the first pass makes project p1 visible, roles assigned to the
			// subject for p1 are added. Projects that only become visible through this pass get no
			// further pass.
			permissionIndex.getSubjectRoleAssignments(projects)
					.forEach(roleAssignment -> addPermissionsFromRoleAssignments(newUserPermissions,
							roleAssignment, roleSchema));

			// The order of these calls matters. Features are derived from both role passes but
			// before own-access grants. Own-group VIEW is added before the copy to members, so it
			// is copied too.
			addConfigurationFeatures(user, newUserPermissions);
			addAccessToOwnUserAndGroups(user, groups, newUserPermissions);
			addPermissionsForUsersViaGroup(newUserPermissions);

			// The result is stored so that later calls return it from the first check above.
			permissionCache.setUserPermissions(user, newUserPermissions);
			return newUserPermissions;
		});
	}

	/**
	 * Global permissions on GROUPS also become global permissions on USERS. A permission held on
	 * one group goes to every member of that group; for example, EDIT on group qa with members a
	 * and b gives EDIT on users a and b.
	 */
	private void addPermissionsForUsersViaGroup(UserPermissions newUserPermissions) throws StorageException {
		BasicPermissions basicPermissions = newUserPermissions.getBasicPermissions();
		Set<EBasicPermission> globalGroupPermissions = basicPermissions
				.getGlobalBasicPermissions(EBasicPermissionScope.GROUPS);
		basicPermissions.addGlobalBasicPermissions(EBasicPermissionScope.USERS, globalGroupPermissions);

		Map<String, Set<EBasicPermission>> groupSpecificPermissions = basicPermissions
				.getBasicPermissionLookup(EBasicPermissionScope.GROUPS).getInstanceSpecificPermissions();
		// Groups are fetched by the names that key the group-specific map.
		List<UserGroup> groups = groupIndex.getUserGroups(new ArrayList<>(groupSpecificPermissions.keySet()));

		for (UserGroup group : groups) {
			// Null entries come back from the lookup and are skipped.
			if (group == null) {
				continue;
			}
			Set<EBasicPermission> permissions = groupSpecificPermissions.get(group.getName());
			for (String userName : group.getUserNames()) {
				for (EBasicPermission basicPermission : permissions) {
					basicPermissions.addBasicPermission(EBasicPermissionScope.USERS, userName, basicPermission);
				}
			}
		}
	}

	/**
	 * A provisioned user gets only CONFIGURE_REPOSITORIES, because of the early return.
	 */
	private static void addConfigurationFeatures(User user, UserPermissions userPermissions) {
		if (ProvisionedUserUtils.isProvisionedUser(user)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_REPOSITORIES);
			return;
		}

		ProjectPermissions projectPermissions = userPermissions.getProjectPermissions();
		BasicPermissions basicPermissions = userPermissions.getBasicPermissions();
		// Each feature is granted when the user holds the matching global create permission, or
		// holds the listed permission on at least one instance. Most checks use VIEW.
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_PROJECTS) ||
				projectPermissions.hasAnyProjectPermission(EProjectPermission.VIEW)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_PROJECTS);
		}
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES) ||
				basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, EBasicPermission.VIEW)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_ANALYSIS_PROFILES);
		}
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS) ||
				basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.METRIC_THRESHOLD_CONFIGURATIONS, EBasicPermission.VIEW)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_METRIC_THRESHOLD_CONFIGURATIONS);
		}
		// Groups require EDIT rather than VIEW on some group.
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_GROUPS) ||
				basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.GROUPS, EBasicPermission.EDIT)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_GROUPS);
		}
		// Users use a dedicated check on BasicPermissions instead of hasAnyBasicPermission.
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_USERS) ||
				basicPermissions.currentUserHasViewPermissionOnUsersOtherThanHimself()) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_USERS);
		}
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS) ||
				basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, EBasicPermission.VIEW)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_EXTERNAL_CREDENTIALS);
		}
		if (userPermissions.hasGlobalPermission(EGlobalPermission.CREATE_QUALITY_REPORTS) ||
				basicPermissions.hasAnyBasicPermission(EBasicPermissionScope.REPORTS, EBasicPermission.VIEW)) {
			userPermissions.addConfigurationFeature(EConfigurationFeature.CONFIGURE_QUALITY_REPORTS);
		}
	}

	/**
	 * The user gets VIEW and EDIT on its own account, VIEW on each of its groups and VIEW on every
	 * member of those groups.
	 */
	private static void addAccessToOwnUserAndGroups(User user, List<UserGroup> groupsForUser,
			UserPermissions userPermissions) {
		BasicPermissions basicPermissions = userPermissions.getBasicPermissions();
		basicPermissions.addBasicPermission(EBasicPermissionScope.USERS, user.getUsername(), EBasicPermission.VIEW);
		basicPermissions.addBasicPermission(EBasicPermissionScope.USERS, user.getUsername(), EBasicPermission.EDIT);

		for (UserGroup group : groupsForUser) {
			basicPermissions.addBasicPermission(EBasicPermissionScope.GROUPS, group.getName(), EBasicPermission.VIEW);
			for (String username : group.getUserNames()) {
				basicPermissions.addBasicPermission(EBasicPermissionScope.USERS, username, EBasicPermission.VIEW);
			}
		}
	}
}
