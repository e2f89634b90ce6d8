package org.solmerio.engine.service.permissions;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.engine.service.shared.data.User;

/**
 * Caches the {@link UserPermissions} computed for each user. It is invalidated whenever users, groups or role
 * assignments change.
 */
public class PermissionCache extends StorageCacheBase {

	/** The permissions by lowercase username. */
	private final Map<String, UserPermissions> permissionsByUser = new HashMap<>();

	/** Returns the cached permissions of the user or null. */
	public UserPermissions getUserPermissions(User user) {
		return permissionsByUser.get(user.getUsername().toLowerCase());
	}

	/** Caches the permissions of the user. */
	public void setUserPermissions(User user, UserPermissions userPermissions) {
		permissionsByUser.put(user.getUsername().toLowerCase(), userPermissions);
	}

	@Override
	public synchronized void invalidateThreadSafe() {
		permissionsByUser.clear();
	}
}
