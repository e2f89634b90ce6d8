package org.solmerio.engine.service.user;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Stores basic information about all users. */
@Index(name = UserIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.ENCRYPTED })
@IndexWithCache({ PermissionCache.class, LdapUsernameForAppleDirectoryServicesIDCache.class })
public class UserIndex extends IndexBase implements IGlobalIndex {

	/** The log. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The index name */
	public static final String INDEX_NAME = "users";

	/** Matches usernames containing forbidden characters or leading/trailing whitespace. */
	public static final Pattern USERNAME_FORBIDDEN_CHARACTERS_REGEX = Pattern
			.compile("\\s+.*|.*\\s|.*[#/,\\r\\n]+.*");

	/** The permission cache access. */
	private final SynchronizedCacheAccess<PermissionCache> permissionCacheAccess;

	/** The username for uid number cache access. */
	private final SynchronizedCacheAccess<LdapUsernameForAppleDirectoryServicesIDCache> usernameForUidNumberCacheAccess;

	/** The actual value index. The keys are lowercase usernames. */
	private final SerializationBasedValueIndex<User> delegate;

	/** Create storage index with the given backing store. */
	public UserIndex(IStore store, SynchronizedCacheAccess<PermissionCache> permissionCacheAccess,
			SynchronizedCacheAccess<LdapUsernameForAppleDirectoryServicesIDCache> usernameForUidNumberCacheAccess) {
		super(store);
		delegate = new SerializationBasedValueIndex<>(store);

		this.permissionCacheAccess = permissionCacheAccess;
		this.usernameForUidNumberCacheAccess = usernameForUidNumberCacheAccess;
	}

	/** Get the requested user. Returns null if it does not exist. */
	public @Nullable User getUser(String username) throws StorageException {
		// Keys are lowercase, so lookups ignore case: "Alice" and "alice" find the same user.
		return delegate.getValue(username.toLowerCase());
	}

	/** Same as {@link #getUser(String)}. */
	public @Nullable User getValue(String username) throws StorageException {
		return getUser(username);
	}

	/** Return the users in order of the requested usernames. */
	public List<@Nullable User> getUsers(List<String> usernames) throws StorageException {
		// Names are lowercased before lookup. The result lines up with the input positions and
		// holds null for unknown names.
		return delegate.getValues(StringUtils.lowercaseList(usernames));
	}

	/** Get the user belonging to the given Apple Directory Services ID. */
	public Optional<User> getUserForUidNumber(String uidNumber) throws StorageException {
		return usernameForUidNumberCacheAccess
				.getOrUpdate(usernameForUidNumberCache -> getUserForUidNumberWithCache(
						uidNumber, usernameForUidNumberCache));
	}

	/** Get the user by uid number from the username cache. */
	private @NonNull Optional<User> getUserForUidNumberWithCache(String uidNumber,
			LdapUsernameForAppleDirectoryServicesIDCache usernameForUidNumberCache) throws StorageException {
		// An empty cache counts as "not built" and is filled from every stored user. If no stored
		// user has a DSID, it stays empty and each lookup scans all users again.
		if (usernameForUidNumberCache.isEmpty()) {
			LOGGER.debug("Updating UID number to username cache.");
			delegate.getAllEntries().extractSecondList().forEach(usernameForUidNumberCache::setMapping);
		}

		Optional<String> username = usernameForUidNumberCache.getUsernameForUidNumber(uidNumber);
		// An unknown DSID yields an empty result without reading the user index.
		if (username.isEmpty()) {
			return Optional.empty();
		}

		// The user is read again from the index, and if getUser returns null the result is empty
		// instead of failing.
		return Optional.ofNullable(getUser(username.get()));
	}

	/** Clear the caches that are connected to users that are changed. */
	private void clearCachesForUsers(List<String> users, IMessageBroker messageBroker, String reason) {
		// clear caches for the affected users
		AuthenticationRequestHandler.invalidateSessionCacheForUsers(users, messageBroker);
		// All access tokens are cleared, not only those of the given users.
		AuthenticationRequestHandler.clearAccessTokenCache(messageBroker);
		// Clear user permission cache
		permissionCacheAccess.invalidate(reason);

		// Delete the LDAP username for Directory Services ID cache
		usernameForUidNumberCacheAccess.invalidate(reason);
	}

	/** Stores one user. */
	public void setUser(User user, IMessageBroker messageBroker) throws StorageException {
		setUsers(Collections.singletonList(user), messageBroker);
	}

	/** Set the given users. */
	public void setUsers(List<User> users, IMessageBroker messageBroker) throws StorageException {
		// The key is the lowercased name, while the stored user keeps its original casing; e.g.
		// "Alice" is stored under key "alice".
		PairList<String, User> lowerCaseCopy = new PairList<>();
		for (User user : users) {
			lowerCaseCopy.add(user.getUsername().toLowerCase(), user);

			// The pattern matches a leading or trailing whitespace character or any '#', '/', ',',
			// CR or LF, e.g. " bob", "bob " or "a/b". Such names and missing authenticators are
			// only logged, and the user is still stored.
			if (USERNAME_FORBIDDEN_CHARACTERS_REGEX.matcher(user.getUsername()).matches()) {
				LogManager.getLogger().warn("User with invalid username entered in database: " + user.getUsername());
			}

			if (user.getAuthenticator() == null) {
				LogManager.getLogger().warn("User without authenticator entered in database: " + user.getUsername());
			}
		}
		List<String> lowerCaseUserNames = lowerCaseCopy.extractFirstList();
		// Caches are cleared only after the write, so a failed write leaves them untouched.
		delegate.setValues(lowerCaseCopy);

		clearCachesForUsers(lowerCaseUserNames, messageBroker, "Users set in UserIndex: " + lowerCaseUserNames);
	}

	/** Removes a single user by the given user name. */
	public void removeUser(String username, IMessageBroker messageBroker) throws StorageException {
		delegate.removeValue(username.toLowerCase());
		clearCachesForUsers(Collections.singletonList(username), messageBroker, "User removed: " + username);
	}

	/** Returns the names of users whose authenticator allows login. */
	private Set<String> getEnabledUsers() throws StorageException {
		Set<String> enabledUsers = new HashSet<>();
		// Every stored user is loaded to check its authenticator, so the cost grows with the
		// number of users.
		List<User> users = delegate.getAllEntries().extractSecondList();

		// check each user's authenticator state
		for (User user : users) {
			if (AuthenticationManager.getInstance().authenticatorAllowsLogin(
					AuthenticationManager.getAuthenticatorName(user.getAuthenticator()))) {
				enabledUsers.add(user.getUsername());
			}
		}

		return enabledUsers;
	}

	/** Count users whose authenticator allows login. */
	public int getEnabledUserCount() throws StorageException {
		return getEnabledUsers().size();
	}

	/** Indicates whether the index is empty. */
	public boolean isEmpty() throws StorageException {
		return delegate.getAllKeys().isEmpty();
	}

	/** Returns a list with all users. */
	public List<User> getAllUsers() throws StorageException {
		return delegate.getAllEntries().extractSecondList();
	}

	/** Returns a list with all usernames. */
	public List<String> getAllUserNames() throws StorageException {
		// These are the index keys, so names come back lowercased even when the stored user's name
		// has capitals.
		return delegate.getAllKeys();
	}

	/** Same as {@link #getAllUserNames()}. */
	public List<String> getAllKeys() throws StorageException {
		return getAllUserNames();
	}

	/** Returns a list with all pairs of user name and user. */
	public PairList<String, User> getAllEntries() throws StorageException {
		return delegate.getAllEntries();
	}
}
