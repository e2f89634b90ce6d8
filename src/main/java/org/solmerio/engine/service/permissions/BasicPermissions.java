package org.solmerio.engine.service.permissions;

import jakarta.ws.rs.ForbiddenException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.service.api.logging.AuditLogs;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A class to store the {@link EBasicPermission}s of a user. The user might have
 * basic permissions on a global level for a scope, e.g. all groups, or only on
 * specific instances of a scope. This is stored in here.
 */
class BasicPermissions {

	/**
	 * Global permissions per scope, valid for every instance of that scope. A scope has an entry
	 * only after a first add, so reads must handle a missing key.
	 */
	private final Map<EBasicPermissionScope, Set<EBasicPermission>> globalBasicPermissionsByScope = new HashMap<>();

	/**
	 * Scope to instance ID to permissions granted on that one instance only. Global grants for the
	 * same scope are kept apart in the other map.
	 */
	private final Map<EBasicPermissionScope, Map<String, Set<EBasicPermission>>> basicPermissionsByScopeAndInstance = new HashMap<>();

	/**
	 * Adds a global basic permission
	 */
	void addGlobalBasicPermission(EBasicPermissionScope permissionScope,
								  EBasicRole role) {
		addGlobalBasicPermissions(permissionScope, role.getPermissions());
	}

	/**
	 * Adds a global basic permissions
	 */
	void addGlobalBasicPermissions(EBasicPermissionScope permissionScope,
								   Set<EBasicPermission> permissions) {
		// computeIfAbsent makes repeated adds for a scope merge into one set, and the set absorbs
		// duplicate permissions.
		globalBasicPermissionsByScope.computeIfAbsent(permissionScope, key -> new HashSet<>()).addAll(permissions);
	}

	/**
	 * Adds a basic permission for all its permissions
	 */
	void addBasicPermission(EBasicPermissionScope permissionScope, String instanceId,
							EBasicRole role) {
		PermissionUtils.getNestedSetSafe(basicPermissionsByScopeAndInstance, permissionScope, instanceId).addAll(role.getPermissions());
	}

	/**
	 * Adds a basic permission to the set of given scope with the ID
	 */
	void addBasicPermission(EBasicPermissionScope permissionScope, String instanceId,
							EBasicPermission permission) {
		PermissionUtils.getNestedSetSafe(basicPermissionsByScopeAndInstance, permissionScope, instanceId).add(permission);
	}

	/**
	 * Checks whether the current user has any basic permission for the scope
	 */
	boolean hasAnyBasicPermission(EBasicPermissionScope permissionScope, EBasicPermission permission) {
		boolean hasPermission = getGlobalBasicPermissions(permissionScope).contains(permission);
		if (!hasPermission) {
			// Falls back to instance grants: true if any single instance of the scope grants the
			// permission. A scope with no instance entries yields false.
			hasPermission = basicPermissionsByScopeAndInstance.getOrDefault(permissionScope, CollectionUtils.emptyMap()).values().stream()
					.anyMatch(permissions -> permissions.contains(permission));
		}
		return hasPermission;
	}

	/**
	 * Checks whether the current user has any instance specific view rights on users
	 */
	boolean currentUserHasViewPermissionOnUsersOtherThanHimself() {
		// A global view permission covers all users
		if (getGlobalBasicPermissions(EBasicPermissionScope.USERS).contains(EBasicPermission.VIEW)) {
			return true;
		}

		// Otherwise check whether the current user has view permission on any specific user
		Map<String, Set<EBasicPermission>> permissionsOnUsers = basicPermissionsByScopeAndInstance
				.getOrDefault(EBasicPermissionScope.USERS, CollectionUtils.emptyMap());
		// Every user key comes from the same map, so the get below finds an entry for it.
		Set<String> users = new HashSet<>(permissionsOnUsers.keySet());
		return users.stream().anyMatch(user -> permissionsOnUsers.get(user).contains(EBasicPermission.VIEW));
	}

	private static String getPermissionMissingMessage(EBasicPermissionScope permissionScope,
													  EBasicPermission basicPermission) {
		return "The current user doesn't have the permission '" + basicPermission.readableName + "' on " + permissionScope.readableName;
	}

	/**
	 * Checks that a basic permission is satisfied for the given scope and instance.
	 *
	 * @param permissionScope the scope on which to check
	 * @param instanceId      the id to check the permission for
	 * @param basicPermission the permission to check
	 * @throws ForbiddenException if the permission is not satisfied
	 */
	public void checkBasicPermission(
			EBasicPermissionScope permissionScope,
			String instanceId,
			EBasicPermission basicPermission
	) throws ForbiddenException {
		if (!hasBasicPermission(permissionScope, instanceId, basicPermission)) {
			// The instance ID is appended to the message, e.g. "... on <scope name>:
			// <instanceId>".
			String message = getPermissionMissingMessage(permissionScope, basicPermission) + ": " + instanceId;
			AuditLogs.failedBasicPermissionCheck(basicPermission, message);
			throw new ForbiddenException(message);
		}
	}

	/**
	 * Checks that the specified permission is available for each of the groups
	 */
	void checkBasicPermissionForAll(EBasicPermissionScope permissionScope,
									Collection<String> instanceIds,
									EBasicPermission basicPermission) {
		// One lookup is built and reused for every ID. Failures are collected so the message lists
		// every denied ID, not just the first. An empty collection always passes.
		PermissionLookup<EBasicPermission> permissionLookup = getBasicPermissionLookup(permissionScope);
		Set<String> unpermittedInstanceIds = new HashSet<>();
		for (String group : instanceIds) {
			if (!permissionLookup.hasPermission(group, basicPermission)) {
				unpermittedInstanceIds.add(group);
			}
		}
		if (!unpermittedInstanceIds.isEmpty()) {
			// The "s" pluralises the scope name, e.g. "... on <scope name>s: [a, b]".
			String message = getPermissionMissingMessage(permissionScope, basicPermission) + "s: " +
					unpermittedInstanceIds;
			AuditLogs.failedBasicPermissionCheck(basicPermission, message);
			throw new ForbiddenException(message);
		}
	}

	/**
	 * Returns global permissions for the given scope
	 */
	Set<EBasicPermission> getGlobalBasicPermissions(EBasicPermissionScope permissionScope) {
		// A scope with no entry yields an empty set instead of null, so callers can call contains
		// directly. When present, the stored set itself is returned.
		return Optional.ofNullable(globalBasicPermissionsByScope.get(permissionScope)).orElse(CollectionUtils.emptySet());
	}

	/**
	 * Creates a basic permission lookup for the given scope
	 */
	PermissionLookup<EBasicPermission> getBasicPermissionLookup(EBasicPermissionScope permissionScope) {
		// The lookup gets the stored set and map themselves, not copies, so later adds to this
		// object show through it.
		return new PermissionLookup<>(getGlobalBasicPermissions(permissionScope),
				basicPermissionsByScopeAndInstance.getOrDefault(permissionScope, CollectionUtils.emptyMap()));
	}

	/**
	 * A check whether the user has a specific basic permission
	 */
	boolean hasBasicPermission(EBasicPermissionScope permissionScope, String instanceId, EBasicPermission permission) {
		return getBasicPermissions(permissionScope, instanceId).contains(permission);
	}

	/**
	 * Builds a fresh set so the addAll calls never change the stored sets. A missing scope or
	 * instance adds nothing.
	 */
	private Set<EBasicPermission> getBasicPermissions(EBasicPermissionScope permissionsScope, String instanceId) {
		Set<EBasicPermission> result = new HashSet<>();
		result.addAll(getGlobalBasicPermissions(permissionsScope));
		result.addAll(Optional.ofNullable(basicPermissionsByScopeAndInstance.getOrDefault(permissionsScope, CollectionUtils.emptyMap()).get(instanceId)).orElse(CollectionUtils.emptySet()));
		return result;
	}
}
