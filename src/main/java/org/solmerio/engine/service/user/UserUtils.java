package org.solmerio.engine.service.user;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.HashedStoredPasswordAuthenticator;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.PermissionUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Util class for working with {@link User}s and for example with authentication
 */
public class UserUtils {

	/** Property for forcing the creation of the admin user */
	private static final String FORCE_ADMIN_CREATION_PROPERTY = "com.melnevo.dev.force-create-admin";

	/**
	 * Whether default admin creation is forced via property
	 */
	private static final boolean FORCE_ADMIN_CREATION = Boolean.getBoolean(FORCE_ADMIN_CREATION_PROPERTY);

	/** Property for preventing the creation of the admin user */
	private static final String PREVENT_ADMIN_CREATION_PROPERTY = "com.melnevo.dev.prevent-create-admin";

	/**
	 * Whether set to prevent the default user re-creation
	 */
	private static final boolean PREVENT_ADMIN_CREATION = Boolean.getBoolean(PREVENT_ADMIN_CREATION_PROPERTY);

	/** Name of the admin group. */
	public static final String ADMINISTRATOR_GROUP_NAME = "Administrators";

	/** Name of the default admin user. */
	public static final String ADMIN_USER_NAME = "admin";

	/** Property for the password of the default admin user */
	private static final String ADMIN_PASSWORD_PROPERTY = "com.melnevo.default-admin-password";

	/**
	 * Password of the default admin user unless {@link #ADMIN_PASSWORD_PROPERTY} sets another. Change as soon as
	 * possible!
	 */
	public static final String DEFAULT_ADMIN_USER_PASSWORD = "admin";

	/**
	 * Creates the default user when the user index is empty or when
	 * {@link #FORCE_ADMIN_CREATION} is set
	 */
	public static void createDefaultUser(IndexLayer indexLayer) throws StorageException {
		UserIndex userIndex = indexLayer.openGlobalIndex(UserIndex.class);
		UserGroupIndex groupIndex = indexLayer.openGlobalIndex(UserGroupIndex.class);
		PermissionIndex permissionIndex = indexLayer.openGlobalIndex(PermissionIndex.class);

		// An existing user index is left untouched; only the force property restores the default
		// user there. The indexes are opened before this check either way.
		if (!userIndex.isEmpty() && !FORCE_ADMIN_CREATION) {
			// do not automatically restore default user unless forced via property
			return;
		}

		// The stored authenticator has the form "<authenticator identifier>:<hash of the admin
		// password>".
		String authenticator = new HashedStoredPasswordAuthenticator().getAuthenticatorIdentifier() + ":"
				+ HashedStoredPasswordAuthenticator.hash(StringUtils.stringToBytes(
						System.getProperty(ADMIN_PASSWORD_PROPERTY, DEFAULT_ADMIN_USER_PASSWORD)), null);

		// put default user in administrators group - try to reuse the
		// group if it already exists (to avoid possibly overwriting
		// settings)
		UserGroup adminGroup = groupIndex.getUserGroup(ADMINISTRATOR_GROUP_NAME);
		// An existing Administrators group is reused so its current members and settings are kept,
		// not replaced with an empty group.
		if (adminGroup == null) {
			adminGroup = new UserGroup(ADMINISTRATOR_GROUP_NAME);
		}

		// With the prevent property set, no user is written, but the group is still stored and the
		// default roles and admin permissions are still assigned below.
		if (!PREVENT_ADMIN_CREATION) {
			User user = new User(ADMIN_USER_NAME, "Default", "Administrator", "", authenticator);
			// Membership is recorded on both sides, on the group and on the user, before either is
			// stored.
			adminGroup.addUser(user);
			user.addGroup(adminGroup);

			// add administrator user to main index
			userIndex.setUser(user, indexLayer.getMessageBroker());
		}

		// The group is stored after the admin user was added to it, so the stored group includes
		// that user.
		groupIndex.setGroup(adminGroup);
		PermissionUtils.createDefaultRoles(permissionIndex);
		PermissionUtils.assignAdminPermissions(adminGroup, permissionIndex);
	}

	/**
	 * Create default access key for administrator.
	 */
	public static void createDefaultAdminToken(GlobalStorageSystem globalStorageSystem) throws StorageException {
		AccessKeyIndex accessKeyIndex = globalStorageSystem.openGlobalIndex(AccessKeyIndex.class);
		// The default admin access key is a random value generated at setup.
		accessKeyIndex.setAccessKey(ADMIN_USER_NAME, UUID.randomUUID().toString());
	}

	/**
	 * Stores the given user. If a user with the same name already exists, its
	 * gravatar settings, groups, aliases and additional details are copied into
	 * the new user first.
	 *
	 * @param additionalDetailsField
	 *            optional additional details field that is not copied from the
	 *            existing user
	 */
	public static void updateUserInIndex(UserIndex userIndex, User user, Optional<String> additionalDetailsField,
			IMessageBroker messageBroker) throws StorageException {
		// Users are matched by username only. The fields copied below overwrite whatever the
		// passed user carried for them.
		User existingUser = userIndex.getUser(user.getUsername());
		if (existingUser != null) {
			user.setGravatarHash(existingUser.getGravatarHash());
			user.setGroupIds(existingUser.getGroupIds());
			user.setAliases(existingUser.getAliases());
			user.setUsesGravatar(existingUser.usesGravatar());

			// For every detail key except additionalDetailsField, the existing user's value
			// overwrites the new one. That field keeps the passed user's value, or stays absent.
			HashMap<String, String> details = existingUser.getAdditionalDetailsMap();
			additionalDetailsField.ifPresent(details::remove);
			user.getAdditionalDetailsMap().putAll(details);
		}

		userIndex.setUser(user, messageBroker);
	}

	/** Sanitizes the supplied user before sending it out */
	public static <T extends User> T sanitizeUser(T user) {
		// A null user is returned unchanged.
		if (user == null) {
			return null;
		}
		preventAuthLeakage(user);
		return user;
	}

	/** Ensures that we don't send the password and other crypto material out. */
	private static void preventAuthLeakage(User user) {
		// The passed user object is modified in place, so callers holding it see the sanitized
		// authenticator.
		user.setAuthenticator(AuthenticationManager.getInstance()
				.sanitizeAuthenticator(user.getAuthenticator()));
	}

	/**
	 * Deletes the supplied user and remove it from all groups. This also
	 * invalidates/drops all the user's sessions
	 */
	public static void deleteUser(User invalidUser, UserIndex userIndex, UserGroupIndex userGroupIndex,
			SessionIndex sessionIndex, AccessKeyIndex accessKeyIndex,
			IMessageBroker messageBroker) throws StorageException {
		// The user record itself is removed last, after group memberships, sessions and the access
		// key.
		UserGroupUtils.removeFromAllGroups(invalidUser, userGroupIndex, messageBroker);
		invalidateUserSession(invalidUser.getUsername(), sessionIndex, messageBroker);
		accessKeyIndex.removeAccessKey(invalidUser.getUsername());
		userIndex.removeUser(invalidUser.getUsername(), messageBroker);
	}

	/**
	 * Invalidates the sessions of the users with the passed user name if there
	 * is one
	 */
	public static void invalidateUserSession(String userName, SessionIndex sessionIndex,
			IMessageBroker messageBroker) throws StorageException {
		// If the user has no sessions, the list is empty and no message is sent.
		List<String> invalidatedTokens = sessionIndex.removeTokensForUsers(Collections.singletonList(userName));
		for (String invalidatedToken : invalidatedTokens) {
			// One broker message is sent per removed token.
			messageBroker.sendMessage("invalidate-session-cache-token", invalidatedToken);
		}
	}

}
