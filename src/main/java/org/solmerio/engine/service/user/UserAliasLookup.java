package org.solmerio.engine.service.user;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;

/**
 * Resolves aliases, e.g. commit authors, to the users having them as username, alias, e-mail address or full
 * name. Matching ignores case. The
 * users are read once when the lookup is created.
 */
public class UserAliasLookup {

	/** The users by lowercase username and alias. */
	private final Map<String, User> usersByAlias = new HashMap<>();

	/** Constructor. */
	private UserAliasLookup(Iterable<User> users) {
		for (User user : users) {
			for (String alias : user.getAliases()) {
				usersByAlias.put(alias.toLowerCase(), user);
			}
			if (user.getEmailAddress() != null && !user.getEmailAddress().isEmpty()) {
				usersByAlias.put(user.getEmailAddress().toLowerCase(), user);
			}
			usersByAlias.putIfAbsent(user.getFullName().toLowerCase(), user);
		}
		// Usernames win over aliases of other users.
		for (User user : users) {
			usersByAlias.put(user.getUsername().toLowerCase(), user);
		}
	}

	/** Creates a lookup over all users of the storage system. */
	public static UserAliasLookup createInstance(GlobalStorageSystem globalStorageSystem) throws StorageException {
		return new UserAliasLookup(globalStorageSystem.openGlobalIndex(UserIndex.class).getAllUsers());
	}

	/**
	 * Returns a sanitized copy of the user with the given alias, or null if there is none (or the alias is null).
	 */
	public @Nullable User resolveUserAndSanitize(@Nullable String alias) {
		if (alias == null) {
			return null;
		}
		User user = usersByAlias.get(alias.toLowerCase());
		if (user == null) {
			return null;
		}
		return UserUtils.sanitizeUser(new User(user));
	}

	/** Returns the full name of the user with the given alias, or the alias itself if there is none. */
	public String resolveAliasToFullName(String alias) {
		if (alias == null) {
			return null;
		}
		User user = usersByAlias.get(alias.toLowerCase());
		if (user == null) {
			return alias;
		}
		return user.getFullName();
	}

	/** Same as {@link #resolveAliasToFullName(String)}. */
	public String resolveAlias(String alias) {
		return resolveAliasToFullName(alias);
	}
}
