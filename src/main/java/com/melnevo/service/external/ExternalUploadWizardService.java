/*
 * Base class for wizard services that gather what an external upload setup needs: which users may
 * upload to a project, an access key for a chosen user, and a project's primary ID. The user
 * listing first narrows all users to those the caller may edit. It then keeps those whose own
 * project permissions include external uploads and returns their usernames. The access key helper
 * applies the same edit check to the target user before reading or creating a key.
 */
package com.melnevo.service.external;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.AccessKeyService;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.permissions.PermissionFilter;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UserPermissionsProvider;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A wizard service that allows to get all the neccessary data for setting up
 * various external uploads.
 */
public abstract class ExternalUploadWizardService extends ApiBase {

	/**
	 * Returns all the usernames that have permission to upload external data to the
	 * given project.
	 */
	protected List<String> getUsersWithUploadPermission(PublicProjectId projectId) throws StorageException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		// Filters by the calling user's USERS-scope permissions, keyed by username, so users the
		// caller cannot edit are never listed even if they could upload.
		PermissionFilter<User, EBasicPermission> filter = new PermissionFilter<>(
				getPermissions().getPermissionLookup(
						EBasicPermissionScope.USERS),
				User::getUsername,
				EBasicPermission.EDIT);
		List<User> editableUsers = filter.filter(userIndex.getAllEntries().extractSecondList());
		// Permission cache from the global cache provider, shared by the single provider used for
		// every per-user check below.
		SynchronizedCacheAccess<PermissionCache> permissionCacheAccess = getIndexLayer().getStorageCacheProvider()
				.getCacheProvider("__global__")
				.getCacheAccess(PermissionCache.class);
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		UserPermissionsProvider userPermissionsProvider = new UserPermissionsProvider(groupIndex, permissionIndex,
				permissionCacheAccess);
		// The predicate can throw StorageException, hence the exception-aware filter. Each
		// remaining user is checked separately against the given project.
		List<User> usersWithUploadPermission = CollectionUtils.filterWithException(editableUsers,
				user -> hasUploadPermission(user, projectId, projectIndex, permissionIndex, userPermissionsProvider));
		return CollectionUtils.map(usersWithUploadPermission, User::getUsername);
	}

	/**
	 * Returns the access key of the given user or creates it if it doesn't exist yet.
	 */
	protected String getOrCreateAccessKey(String userName)
			throws StorageException {

		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		User uploadUser = userIndex.getValue(userName);
		// Checked before the key is read, so a caller without EDIT on that user gets neither an
		// existing key nor a new one.
		getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, uploadUser.getUsername(),
				EBasicPermission.EDIT);

		AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class);
		String accessKey = accessKeyIndex.getValue(userName);
		// A new random key is created only when the stored key is missing or empty; otherwise the
		// existing key is returned unchanged.
		if (StringUtils.isEmpty(accessKey)) {
			accessKey = AccessKeyService.createNewRandomAccessKey(userName, accessKeyIndex,
					serviceInfo.getMessageBroker());
		}
		return accessKey;
	}

	/**
	 * For project aliases we need to find the primary id of the project.
	 */
	protected PublicProjectId resolveProjectId(PublicProjectId projectId) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		Optional<ProjectInfo> project = projectIndex.tryResolveProject(projectId);
		// An ID that does not resolve is returned as given rather than failing; a resolved alias
		// yields the project's primary public ID.
		if (project.isEmpty()) {
			return projectId;
		}
		return project.get().getPrimaryPublicId();
	}

	/**
	 * Checks if the given user has the permission for external uploads to the given project.
	 */
	private static boolean hasUploadPermission(User user, PublicProjectId projectId,
			ProjectIndex projectIndex, PermissionIndex permissionIndex,
			UserPermissionsProvider userPermissionsProvider)
			throws StorageException {
		// Permissions are built for the listed user, not the caller, with the same project and
		// permission indexes used for all users.
		ServicePermissions permissions = new ServicePermissions(
				userPermissionsProvider.getUserPermissions(user), projectId,
				projectIndex, permissionIndex);
		return permissions.userHasProjectPermission(EProjectPermission.EXTERNAL_UPLOADS);
	}
}
