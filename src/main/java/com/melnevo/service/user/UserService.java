/*
 * Serves the user REST endpoints: listing, looking up and autocompleting the users the caller may
 * see, creating or updating one user, and deleting users in bulk. Every call opens the global
 * UserIndex afresh and filters or guards its work through the caller's permissions. putUser turns
 * the posted UserData into a User, runs different permission checks for new and existing users,
 * settles the authenticator and password, recomputes the Gravatar hash, stores the user, then
 * syncs group memberships and makes the caller owner of a newly created user. Deletion splits
 * comma-joined names, keeps at least one administrator, skips the caller and unknown names, and
 * removes the deleted users' sessions, access keys, project roles and dashboard access entries.
 */
package com.melnevo.service.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.dashboard.DashboardAccessEntry;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.service.autocomplete.EntityFilterHelper;
import com.melnevo.service.autocomplete.PrefixPriorityComparator;
import com.melnevo.service.permissions.PermissionFilterUtils;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.AuthenticationService;
import org.solmerio.engine.service.authentication.IUserAuthenticator;
import org.solmerio.engine.service.authentication.LoginService;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserBatchOperation;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserGroupUtils;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * See {@link IUserServiceApi}.
 */
@Path("api/users")
public class UserService extends ApiBase implements IUserServiceApi {
	/**
	 * Used only by extractGroup to log group IDs that do not exist.
	 */
	private final static Logger LOGGER = LogManager.getLogger();

	@Override
	public List<User> getAllUsers() throws StorageException {
		// Each visible user is passed through UserUtils.sanitizeUser before the list is returned;
		// the return value of that call is not used here.
		List<User> users = PermissionFilterUtils.getVisibleUsers(getPermissions(), getIndex());
		for (User user : users) {
			UserUtils.sanitizeUser(user);
		}
		return users;
	}

	@Override
	public User getUser(String userName) throws StorageException {
		User user = getIndex().getValue(userName);
		// A user the caller may not see is turned into null, so the response is the same as for a
		// name that does not exist.
		if (user != null && !isVisibleUser(user.getUsername())) {
			user = null;
		}
		return UserUtils.sanitizeUser(user);
	}

	/** Returns whether the user with the given name is visible to the current user. */
	private boolean isVisibleUser(String userName) throws StorageException {
		// Loads the whole visible-user list on each call and compares names exactly, so the check
		// is case-sensitive.
		return getVisibleUsers().stream().anyMatch(visibleUser -> visibleUser.getUsername().equals(userName));
	}

	@Override
	public String editUsers(UserBatchOperation userBatchOperation) throws StorageException {
		// Only the deletion part of the batch is handled; an empty deletion list gives a message
		// instead of an error.
		if (userBatchOperation.usersToDelete.size() > 0) {
			return deleteUsers(userBatchOperation.usersToDelete);
		}
		return "No users for deletion provided!";
	}

	@Override
	public String deleteUsers(List<String> userNames) throws StorageException {
		// Entries are split before any check, so the Administrators guard and the permission check
		// see single names.
		userNames = splitUserNames(userNames);
		UserGroup adminGroup = openGlobalIndex(UserGroupIndex.class).getValue("Administrators");
		// subtract leaves the administrators not named for deletion; if none are left the request
		// is refused. For example, admins {alice, bob} with names [alice, bob, carol] leaves
		// nothing and fails, while [alice] leaves {bob} and goes on.
		if (org.solmerio.lib.commons.collections.CollectionUtils
				.subtract(adminGroup.getUserNames(), userNames).isEmpty()) {
			throw new BadRequestException("Can't delete all users of group Administrators.");
		}
		// DELETE permission is checked for every name before the loop, so a missing permission
		// aborts the request before anything is deleted.
		getPermissions().checkBasicPermissionForAll(EBasicPermissionScope.USERS, userNames, EBasicPermission.DELETE);

		UserIndex userIndex = getIndex();

		StringBuilder userDeletionStatus = new StringBuilder();
		for (String userName : userNames) {
			// The caller's own user is skipped and reported, not deleted.
			if (getUser().getUsername().equals(userName)) {
				userDeletionStatus.append(userName).append(": May not delete own user! \n");
				continue;
			}

			User user = userIndex.getValue(userName);

			// Unknown names are reported and skipped, so one bad name does not stop the others.
			if (user == null) {
				userDeletionStatus.append(userName).append(": User does not exist!").append("\n");
				continue;
			}

			deleteUserAndProjectPermissions(userIndex, user);
		}
		// Dashboard entries are removed for every requested name except the caller, including
		// names that were reported as unknown.
		Set<String> deletedUserNames = new HashSet<>(userNames);
		deletedUserNames.remove(getUser().getUsername());
		DashboardUtils.removeAccessEntries(openGlobalIndex(DashboardIndex.class), DashboardAccessEntry.EType.USER,
				deletedUserNames);

		// An empty string means every user was deleted; otherwise one "name: reason" line follows
		// per skipped user.
		if (userDeletionStatus.length() > 0) {
			return "User deletion operation is ignored for following users:\n" + userDeletionStatus;

		}
		return "";
	}

	/**
	 * Deletes the user itself and project permissions of the user
	 */
	/** Returns the user names of the list, whose entries are a single name or a comma separated list of names. */
	public static List<String> splitUserNames(List<String> userNames) {
		// For example ["alice,bob", "carol"] gives [alice, bob, carol].
		return userNames.stream().flatMap(names -> StringUtils.splitToList(names, ",").stream()).toList();
	}

	private void deleteUserAndProjectPermissions(UserIndex userIndex, User user) throws StorageException {
		UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class);
		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class);
		AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class);

		// UserUtils.deleteUser gets the group, session and access key indexes and the message
		// broker alongside the user index; project roles are held elsewhere and are removed next
		// by user name.
		UserUtils.deleteUser(user, userIndex, userGroupIndex, sessionIndex, accessKeyIndex, serviceInfo.getMessageBroker());

		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class);
		permissionIndex.deleteProjectRolesForUser(user.getUsername());
	}

	@Override
	public void putUser(String userName, UserService.UserData userData) throws StorageException {
		// Holds the error message for a name mismatch. The compare ignores case because
		// createNewUser lowercases the name, so path "Alice" with entity "alice" passes and is
		// stored as "alice".
		String path = "Username given in path and entity must match!";

		if (!userName.equalsIgnoreCase(userData.userName)) {
			throw new BadRequestException(path);
		}

		User newUser = createNewUser(userData);

		// Looks up the lowercased name, so an existing user is found whatever case the request
		// used.
		User existingUser = getIndex().getValue(newUser.getUsername());

		if (existingUser == null) {
			// Creating needs the global CREATE_USERS right, edit rights on every requested group,
			// and a valid name and authenticator.
			getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_USERS);
			checkGroupEditPermissions(userData.groupIds);

			checkNewUserIsValid(newUser);
		} else {
			// Updating needs EDIT on this user; differenceSet is applied in both orders so that
			// edit rights are checked on the groups that differ between the old and new
			// membership.
			getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, newUser.getUsername(),
					EBasicPermission.EDIT);
			checkGroupEditPermissions(
					org.solmerio.lib.commons.collections.CollectionUtils.differenceSet(userData.groupIds,
							existingUser.getGroupIds()));
			checkGroupEditPermissions(
					org.solmerio.lib.commons.collections.CollectionUtils.differenceSet(existingUser.getGroupIds(),
							userData.groupIds));
			// Preserve additional details
			newUser.setAdditionalDetailsMap(existingUser.getAdditionalDetailsMap());
		}

		// Password handling runs before storing so the stored record already has its final
		// authenticator; the user is saved before group memberships change, so a rejected group
		// change leaves the saved record in place.
		updatePassword(existingUser, newUser, userData);
		// Replaces the hash copied from the request in createNewUser with one computed from the
		// email address.
		updateGravatarHash(newUser);

		getIndex().setUser(newUser, serviceInfo.getMessageBroker());
		updateGroupMembershipsForUser(existingUser, newUser);

		if (existingUser == null) {
			// Ownership is granted only when the user was created by this call.
			getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.USERS,
					newUser.getUsername());
		}
	}

	@Override
	public Collection<String> findWithAutocompletion(String searchQuery, boolean regex,
			int maxResults) throws StorageException {
		// An empty query returns nothing instead of every visible user.
		if (StringUtils.isEmpty(searchQuery)) {
			return Collections.emptyList();
		}
		List<User> visibleUsers = getVisibleUsers();
		// Candidates are matched on their web UI string, ranked with the full name as the prefix
		// key, capped at maxResults, and returned as web UI strings.
		Comparator<User> userComparator =
				new PrefixPriorityComparator<>(searchQuery, regex, User::getFullName);
		return new EntityFilterHelper<>(User::toWebUIString)
				.filter(visibleUsers, searchQuery, regex, maxResults, userComparator)
				.map(User::toWebUIString).collect(Collectors.toList());
	}

	private List<User> getVisibleUsers() throws StorageException {
		// Same permission filter as getAllUsers, but these users are not passed through
		// sanitizeUser.
		return PermissionFilterUtils.getVisibleUsers(getPermissions(), openGlobalIndex(UserIndex.class));
	}

	private UserIndex getIndex() throws StorageException {
		return openGlobalIndex(UserIndex.class);
	}

	/** Throws exception in case the given new user is not valid. */
	private static void checkNewUserIsValid(User newUser) throws BadRequestException {
		// matches() is applied to the whole username; this check runs only for new users, not for
		// updates.
		if (UserIndex.USERNAME_FORBIDDEN_CHARACTERS_REGEX.matcher(newUser.getUsername()).matches()) {
			throw new BadRequestException("Username contains invalid characters!");
		}
		// At this point newUser still holds the authenticator string from the request, so a new
		// user sent without one is rejected.
		if (newUser.getAuthenticator() == null) {
			throw new BadRequestException("Field authenticator may not be null!");
		}

	}

	private static User createNewUser(UserService.UserData userData) {
		// The username is lowercased here, which is what lets putUser compare the path name
		// without regard to case.
		User newUser = new User(userData.userName.toLowerCase(), userData.firstName,
				userData.lastName, userData.emailAddress, userData.authenticator);
		newUser.setAliases(userData.aliases);
		newUser.setGravatarHash(userData.gravatarHash);
		newUser.setUsesGravatar(userData.useGravatar);
		newUser.setGroupIds(userData.groupIds);
		return newUser;
	}

	/** Checks that the current user may edit the given groups. */
	private void checkGroupEditPermissions(Set<String> groupIds) {
		// Every group in the set must allow EDIT for the caller, or the permission check fails the
		// request.
		getPermissions().checkBasicPermissionForAll(EBasicPermissionScope.GROUPS, groupIds, EBasicPermission.EDIT);
	}

	/**
	 * Generates a new authenticator for the given new password and sets it at the
	 * given user.
	 */
	private static void setAuthenticatorToUser(User user, IUserAuthenticator authenticator, byte[] newPassword) {
		// The stored authenticator string is generated by the authenticator from the password
		// bytes.
		user.setAuthenticator(authenticator.generateNewAuthenticator(newPassword));
	}

	/**
	 * Adds the given user to the given groups and removes him from the groups not
	 * provided. If the user is removed from the group Administrators the
	 * removal is only allowed when the user himself is not executing this request.
	 */
	private void updateGroupMembershipsForUser(User existingUser, User newUser)
			throws StorageException {
		UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class);

		// For an existing user with groups {a, b} updated to {b, c}, groupsToRemove becomes {a}
		// and groupsToAdd becomes {c}; a new user gets all its groups added and none removed.
		Set<String> groupsToAdd = new HashSet<>(newUser.getGroupIds());
		Set<String> groupsToRemove = new HashSet<>();
		if (existingUser != null) {
			groupsToRemove = new HashSet<>(existingUser.getGroupIds());
			groupsToRemove.removeAll(groupsToAdd);

			groupsToAdd.removeAll(existingUser.getGroupIds());
		}

		// Only a removal triggers this; a caller who keeps Administrators in the posted groups
		// passes.
		if (getUser().getUsername().equals(newUser.getUsername())
				&& groupsToRemove.contains("Administrators")) {
			// Users may not remove themselves from the Administrators group
			throw new InternalServerErrorException(
					"Users aren't allowed to remove themselves from the group Administrators.");
		}

		applyGroupMembershipUpdateForUser(newUser, userGroupIndex, groupsToAdd, groupsToRemove);
	}

	private void applyGroupMembershipUpdateForUser(User user, UserGroupIndex userGroupIndex, Set<String> groupsToAdd,
			Set<String> groupsToRemove) throws StorageException {

		// Each group is read, changed and written on its own; IDs that do not exist are logged and
		// skipped.
		for (String groupId : groupsToAdd) {
			UserGroup group = extractGroup(groupId, userGroupIndex, user);
			if (group != null) {
				group.addUser(user);
				userGroupIndex.setGroup(group);
			}
		}

		for (String groupId : groupsToRemove) {
			UserGroup group = extractGroup(groupId, userGroupIndex, user);
			if (group != null) {
				group.removeUser(user);
				userGroupIndex.setGroup(group);
			}
		}

		// Group caches are invalidated only when a membership actually changed.
		if (!groupsToAdd.isEmpty() || !groupsToRemove.isEmpty()) {
			UserGroupUtils.invalidateCaches(serviceInfo.getMessageBroker());
		}
	}

	private UserGroup extractGroup(String groupId, UserGroupIndex userGroupIndex, User user) throws StorageException {
		// Returns null for an unknown ID after logging it, and the callers skip such groups.
		UserGroup group = userGroupIndex.getValue(groupId);
		if (group == null) {
			LOGGER.error("Ignored non-existent group " + groupId
					+ " during updating group memberships for user " + user);
		}
		return group;
	}

	private static void updateGravatarHash(User user) {
		String emailAddress = user.getEmailAddress().trim().toLowerCase();
		String hash = Digester.createMD5Digest(emailAddress);
		user.setGravatarHash(hash.toLowerCase());
	}

	/** Updates password of the user based on the form input. */
	private void updatePassword(User existingUser, User newUser, UserService.UserData userData)
			throws BadRequestException {
		String authenticatorName = userData.authenticator;
		// With no authenticator in the request an existing user keeps the stored one; for a new
		// user nothing is set here.
		if (StringUtils.isEmpty(authenticatorName)) {
			if (existingUser != null) {
				// set the existing password if user already exists
				newUser.setAuthenticator(existingUser.getAuthenticator());
			}
			return;
		}

		IUserAuthenticator authenticator = getUserAuthenticator(authenticatorName);

		// A new user has no old authenticator, so updateAuthenticator gets null for the old name
		// and the existing user.
		if (existingUser == null) {
			// new user with the given password will be generated
			updateAuthenticator(newUser, userData.newPassword, null, authenticatorName, null, authenticator);
			return;
		}

		// The stored authenticator string of the existing user is resolved the same way as the
		// requested one, so an unknown stored name also gives a bad request.
		IUserAuthenticator existingAuthenticator = getUserAuthenticator(existingUser.getAuthenticator());

		if (existingAuthenticator.allowsSwitching() && authenticator.allowsSwitching()) {
			// Any change for an existing user, even a password change with the same authenticator,
			// needs administrative access once both authenticators allow switching.
			getPermissions().checkAccessAdministrativeServices();
			String oldAuthenticatorName = AuthenticationManager.getAuthenticatorName(existingUser.getAuthenticator());
			updateAuthenticator(newUser, userData.newPassword, existingUser, authenticatorName, oldAuthenticatorName,
					authenticator);
			return;
		}

		// If either authenticator forbids switching, the request's authenticator and password are
		// ignored and the stored authenticator stays.
		newUser.setAuthenticator(existingUser.getAuthenticator());
	}

	private static void updateAuthenticator(User user, char[] newPassword,
			User existingUser, String newAuthenticatorString, String oldAuthenticatorString, IUserAuthenticator authenticator) {
		// A password is applied only if it is not empty and the authenticator allows password
		// changes and switching. Otherwise a changed authenticator name is stored as given; for a
		// new user the old name is null, so the requested name is stored when switching is
		// allowed.
		if (!AuthenticationService.isEmptyPassword(newPassword) && authenticator.allowsPasswordChanges()
				&& authenticator.allowsSwitching()) {
			// LoginService.wipeAfterUse supplies the password as bytes to the callback that builds
			// the new authenticator.
			LoginService.wipeAfterUse(newPassword, passwordBytes -> {
				setAuthenticatorToUser(user, authenticator, passwordBytes);
				return null;
			});
		} else if (!newAuthenticatorString.equals(oldAuthenticatorString) && authenticator.allowsSwitching()) {
			// if authenticator changed and switching allowed, set it and
			// keep existing password
			user.setAuthenticator(newAuthenticatorString);
		} else {
			// otherwise keep the old authenticator of an existing user
			if (existingUser != null) {
				// A new user reaching this branch gets no authenticator here.
				user.setAuthenticator(existingUser.getAuthenticator());
			}
		}
	}

	/** Retrieves the instance for given authenticator name or throws exception. */
	private static IUserAuthenticator getUserAuthenticator(String authenticatorName)
			throws BadRequestException {
		AuthenticationManager authManager = AuthenticationManager.getInstance();
		// The full name is tried first, so a name with parameters such as "name:param" falls back
		// to its base name only if no authenticator is registered under the full name.
		IUserAuthenticator authenticator = authManager.getAuthenticator(authenticatorName);

		// If the name carries parameters, fall back to the base authenticator name.
		if (authenticator == null && authenticatorName.contains(":")) {
			authenticator = authManager.getAuthenticator(AuthenticationManager.getAuthenticatorName(authenticatorName));
		}

		if (authenticator == null) {
			// Unknown names end the request as a bad request rather than being ignored.
			throw new BadRequestException("Unknown or unsupported authenticator: " + authenticatorName);
		}
		return authenticator;
	}

	/** Transfer object to get data about a user. */
	@ExportToTypeScript
	public static class UserData {
		/**
		 * Each JSON key is used both by the field annotation and by the matching constructor
		 * parameter, so changing a constant renames the key in both places; note the key
		 * "username" maps to the field userName.
		 */
		private static final String USERNAME_PROPERTY = "username";
		private static final String FIRST_NAME_PROPERTY = "firstName";
		private static final String LAST_NAME_PROPERTY = "lastName";
		private static final String EMAIL_ADDRESS_PROPERTY = "emailAddress";
		private static final String GRAVATAR_HASH_PROPERTY = "gravatarHash";
		private static final String USE_GRAVATAR_PROPERTY = "useGravatar";
		private static final String ALIASES_PROPERTY = "aliases";
		private static final String AUTHENTICATOR_PROPERTY = "authenticator";
		private static final String GROUP_IDS_PROPERTY = "groupIds";
		private static final String NEW_PASSWORD_PROPERTY = "newPassword";

		/** Username. */
		@JsonProperty(USERNAME_PROPERTY)
		public final String userName;

		/** First name. */
		@JsonProperty(FIRST_NAME_PROPERTY)
		private final String firstName;

		/** Last name. */
		@JsonProperty(LAST_NAME_PROPERTY)
		private final String lastName;

		/** Email-Address. */
		@JsonProperty(EMAIL_ADDRESS_PROPERTY)
		private final String emailAddress;

		/** Hex-String MD5 Hash of email address. Needed for Gravatar. */
		@JsonProperty(GRAVATAR_HASH_PROPERTY)
		private final @Nullable String gravatarHash;

		/** Whether to use Gravatar for this user. */
		@JsonProperty(USE_GRAVATAR_PROPERTY)
		private final boolean useGravatar;

		/** Additional names of the user. */
		@JsonProperty(ALIASES_PROPERTY)
		private final List<String> aliases;

		/**
		 * Authenticator string. Only set if changed for given user. The authenticator
		 * string is the identifier of the authenticator + its optional parameters which
		 * are used to log the user in.
		 */
		@JsonProperty(AUTHENTICATOR_PROPERTY)
		private final @Nullable String authenticator;

		/** IDs of groups of which the user is member. */
		@JsonProperty(GROUP_IDS_PROPERTY)
		private final Set<String> groupIds;

		/** Optional new password. */
		@JsonProperty(NEW_PASSWORD_PROPERTY)
		private final char @Nullable [] newPassword;

		/** Constructor. */
		@JsonCreator
		public UserData(@JsonProperty(USERNAME_PROPERTY) String userName,
						@JsonProperty(FIRST_NAME_PROPERTY) String firstName,
						@JsonProperty(LAST_NAME_PROPERTY) String lastName,
						@JsonProperty(EMAIL_ADDRESS_PROPERTY) String emailAddress,
						@JsonProperty(GRAVATAR_HASH_PROPERTY) String gravatarHash,
						@JsonProperty(USE_GRAVATAR_PROPERTY) boolean useGravatar,
						@JsonProperty(ALIASES_PROPERTY) List<String> aliases,
						@JsonProperty(AUTHENTICATOR_PROPERTY) String authenticator,
						@JsonProperty(GROUP_IDS_PROPERTY) Set<String> groupIds,
						@JsonProperty(NEW_PASSWORD_PROPERTY) char[] newPassword) {
			// Stores every argument as given without copying, including the password array and the
			// group set.
			super();
			this.userName = userName;
			this.firstName = firstName;
			this.lastName = lastName;
			this.emailAddress = emailAddress;
			this.gravatarHash = gravatarHash;
			this.useGravatar = useGravatar;
			this.aliases = aliases;
			this.authenticator = authenticator;
			this.groupIds = groupIds;
			this.newPassword = newPassword;
		}
	}
}
