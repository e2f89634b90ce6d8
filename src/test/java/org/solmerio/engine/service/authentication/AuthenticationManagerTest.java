package org.solmerio.engine.service.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.service.permissions.PermissionCache;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.LdapUsernameForAppleDirectoryServicesIDCache;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.string.StringUtils;

/** Tests the password check of users stored with hashed passwords. */
class AuthenticationManagerTest {

	@BeforeAll
	static void registerAuthenticators() {
		AuthenticationManager manager = AuthenticationManager.getInstance();
		if (!manager.isInitialized()) {
			manager.registerAuthenticator(HashedStoredPasswordAuthenticator.class);
			manager.registerAuthenticator(DenyAllAuthenticator.class);
		}
	}

	/** Stores the users in a new user index. */
	private static UserIndex createUserIndex(User... users) throws StorageException {
		UserIndex userIndex = new UserIndex(new InMemoryStore(),
				new SynchronizedCacheAccess<>(new PermissionCache(), null, "permissions"),
				new SynchronizedCacheAccess<>(new LdapUsernameForAppleDirectoryServicesIDCache(), null, "ldap"));
		for (User user : users) {
			userIndex.setUser(user, new LocalMessageBroker());
		}
		return userIndex;
	}

	/** A salted password set through the authenticator is accepted, a wrong one and an unknown user are not. */
	@Test
	void saltedPasswordIsChecked() throws StorageException {
		String authenticator = new HashedStoredPasswordAuthenticator()
				.generateNewAuthenticator(StringUtils.stringToBytes("secret"));
		UserIndex userIndex = createUserIndex(new User("Alice", "Alice", "A", "", authenticator));
		AuthenticationManager manager = AuthenticationManager.getInstance();

		// Usernames are stored lowercase, so the login ignores their case.
		assertEquals("alice",
				manager.authenticate("ALICE", StringUtils.stringToBytes("secret"), userIndex, null, false).getUsername());
		assertNull(manager.authenticate("alice", StringUtils.stringToBytes("wrong"), userIndex, null, false));
		assertNull(manager.authenticate("nobody", StringUtils.stringToBytes("secret"), userIndex, null, false));
	}

	/** The default admin is stored with an unsalted hash, which must accept the default password. */
	@Test
	void unsaltedDefaultAdminPasswordIsChecked() throws StorageException {
		String authenticator = HashedStoredPasswordAuthenticator.AUTHENTICATOR_NAME + ":"
				+ HashedStoredPasswordAuthenticator.hash(StringUtils.stringToBytes("admin"), null);
		UserIndex userIndex = createUserIndex(new User("admin", "Default", "Administrator", "", authenticator));

		User user = AuthenticationManager.getInstance().authenticate("admin", StringUtils.stringToBytes("admin"),
				userIndex, null, false);
		assertEquals("admin", user.getUsername());
	}

	/**
	 * A new password is stored with a key-stretching hash, not a single SHA-512 round; a salted SHA-512 hash stored
	 * before is still accepted.
	 */
	@Test
	void newPasswordsAreStretchedAndStoredOnesAccepted() throws StorageException {
		String[] parts = new HashedStoredPasswordAuthenticator()
				.generateNewAuthenticator(StringUtils.stringToBytes("secret")).split("[:_]");
		assertNotEquals(HashedStoredPasswordAuthenticator.hash(StringUtils.stringToBytes("secret"), parts[2]), parts[1]);

		String salt = HashedStoredPasswordAuthenticator.generateSalt(32);
		String stored = HashedStoredPasswordAuthenticator.AUTHENTICATOR_NAME + ":"
				+ HashedStoredPasswordAuthenticator.hash(StringUtils.stringToBytes("secret"), salt) + "_" + salt;
		UserIndex userIndex = createUserIndex(new User("bob", "Bob", "B", "", stored));
		assertEquals("bob", AuthenticationManager.getInstance()
				.authenticate("bob", StringUtils.stringToBytes("secret"), userIndex, null, false).getUsername());
	}
}
