package org.solmerio.engine.service.authentication;

import com.melnevo.commons.annotation.ClassIndexUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Manages the available user authenticators.
 */
public class AuthenticationManager {

	/** Logger instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The singleton instance */
	private static AuthenticationManager instance;

	/**
	 * The set of {@link IUserAuthenticator} classes that are currently
	 * registered.
	 */
	private final Set<Class<? extends IUserAuthenticator>> authenticatorClasses = new HashSet<>();

	/** The instantiated authenticators. */
	private final HashMap<String, IUserAuthenticator> authenticators = new HashMap<>();

	/** Constructor. */
	private AuthenticationManager() {
		// Classes are only recorded here; instances are created lazily on first use by
		// setupAuthenticators.
		Iterable<Class<? extends IUserAuthenticator>> userAuthenticatorClasses = ClassIndexUtils.getConcreteSubclasses(IUserAuthenticator.class);
		for (Class<? extends IUserAuthenticator> userAuthenticatorClass : userAuthenticatorClasses) {
			registerAuthenticator(userAuthenticatorClass);
		}
	}

	/** Returns the {@link AuthenticationManager} instance. */
	public static synchronized AuthenticationManager getInstance() {
		// Synchronized so concurrent first calls create only one manager.
		if (instance == null) {
			instance = new AuthenticationManager();
		}
		return instance;
	}

	/** Destroy the singleton instance. */
	public static synchronized void destroyInstance() {
		// The next getInstance call builds a new manager and scans the classes again.
		instance = null;
	}

	/**
	 * Returns all names of all authenticators.
	 */
	public synchronized Set<String> getAuthenticatorNames(ServerOptionIndex index) throws StorageException {
		setupAuthenticators();
		Set<String> authNames = new HashSet<>();
		for (IUserAuthenticator authenticator : authenticators.values()) {
			authNames.addAll(authenticator.getAllNames(index));
		}
		return authNames;
	}

	/** Returns only the first name of an authenticator string, e.g., "Name:xyz" -> "Name". */
	public static String getAuthenticatorName(String authentication) {
		// A limit of 2 splits only at the first colon, so "A:b:c" yields "A"; a string without a
		// colon is returned whole.
		String[] authenticatorParts = authentication.split(":", 2);
		return authenticatorParts[0];
	}

	/** Returns the registered authenticator. */
	public synchronized IUserAuthenticator getAuthenticator(String name) {
		setupAuthenticators();
		if (authenticators.containsKey(name)) {
			return authenticators.get(name);
		}
		return null;
	}

	/**
	 * May only be called before using the authenticator.
	 *
	 * @see #setupAuthenticators()
	 */
	public void registerAuthenticator(Class<? extends IUserAuthenticator> authenticatorClass) {
		// setupAuthenticators runs only once, so classes added afterwards would never be
		// instantiated.
		CCSMAssert.isFalse(isInitialized(), "This method may not be called after using it for authentication.");
		authenticatorClasses.add(authenticatorClass);
	}

	/** Returns whether the authenticators have already been set up. */
	public synchronized boolean isInitialized() {
		// Initialization is inferred from a non-empty map; if no authenticator could be created,
		// setup reruns on every call and registration stays allowed.
		return !authenticators.isEmpty();
	}

	/**
	 * Authenticate a user with the respective method. The method is specific to
	 * each authenticator.
	 *
	 * @return The user if authentication was successful, null otherwise.
	 */
	public synchronized User authenticate(String username, byte[] password, UserIndex userIndex,
										  ServerOptionIndex optionIndex, boolean shouldLogFailedLogin) throws StorageException {
		setupAuthenticators();
		User user = userIndex.getUser(username);
		if (user == null) {
			if (shouldLogFailedLogin) {
				LOGGER.warn("Login failed for user '" + username + "'. No user registered with this name.");
			}
			return null;
		}

		if (authenticate(username, password, optionIndex, user, shouldLogFailedLogin)) {
			return user;
		}
		return null;
	}

	/**
	 * Checks whether the authentication {@link IUserAuthenticator} accepts the
	 * password for the given user and returns the result.
	 */
	private boolean authenticate(String username, byte[] password, ServerOptionIndex optionIndex, User user,
			boolean shouldLogFailedLogin) throws StorageException {
		String authenticatorString = user.getAuthenticator();
		String[] authenticatorParts = authenticatorString.split(":", 2);
		IUserAuthenticator authenticator = getAuthenticator(authenticatorParts[0]);
		if (authenticator == null) {
			if (shouldLogFailedLogin) {
				LOGGER.warn("Login failed for user '" + username + "'. Malformed authenticator string: '"
						+ user.getAuthenticator() + "'.");
			}
			return false;
		}

		// Without a colon, the authenticator receives its own name as the authentication string;
		// otherwise it gets everything after the first colon, e.g. "Name:a:b" passes "a:b".
		String authentication = authenticatorParts[0];
		if (authenticatorParts.length == 2) {
			authentication = authenticatorParts[1];
		}
		if (!authenticator.authenticate(user, password, authentication, optionIndex)) {
			if (shouldLogFailedLogin) {
				LOGGER.warn("Login failed for user '" + username + "'. Authenticator rejected password.");
			}
			return false;
		}

		return true;
	}

	/**
	 * Transforms the {@link #authenticatorClasses} into the relevant single
	 * {@link #authenticators}.
	 */
	private synchronized void setupAuthenticators() {
		if (isInitialized()) {
			return;
		}
		for (Class<? extends IUserAuthenticator> authenticatorClass : authenticatorClasses) {
			try {
				// Each class needs a public no-argument constructor; a failing class is logged and
				// skipped so the others still load.
				IUserAuthenticator authenticator = authenticatorClass.getConstructor().newInstance();
				// If two classes share an identifier, the one put last wins, and HashSet iteration
				// order is unspecified.
				authenticators.put(authenticator.getAuthenticatorIdentifier(), authenticator);
			} catch (ReflectiveOperationException e) {
				LOGGER.error("Could not implement authenticator from class " + authenticatorClass, e);
			}
		}
	}

	/** Returns true if the authenticator allows login. */
	public boolean authenticatorAllowsLogin(String authenticatorName) {
		IUserAuthenticator authenticator = getAuthenticator(authenticatorName);
		return authenticator != null && authenticator.allowsLogin();
	}

	/**
	 * Returns the sanitized string. Prepends the authenticator name and colon,
	 * e.g., "Name:xyz".
	 */
	public String sanitizeAuthenticator(String authenticatorString) {
		if (authenticatorString == null) {
			return null;
		}
		String[] authenticatorParts = authenticatorString.split(":", 2);
		IUserAuthenticator authenticator = getAuthenticator(authenticatorParts[0]);
		// The suffix is kept, sanitized by its authenticator, only for a known name; otherwise
		// just the part before the first colon is returned.
		if (authenticator != null && authenticatorParts.length >= 2) {
			return authenticatorParts[0] + ":" + authenticator.sanitizeAuthenticator(authenticatorParts[1]);
		}
		return authenticatorParts[0];
	}

	/**
	 * Checks whether the user's authenticator is deny-all.
	 */
	public static boolean isDenyAll(User user) {
		// This compares against the literal name, not a registered authenticator; a null user
		// yields false.
		return user != null && "DenyAll".equals(getAuthenticatorName(user.getAuthenticator()));
	}

}
