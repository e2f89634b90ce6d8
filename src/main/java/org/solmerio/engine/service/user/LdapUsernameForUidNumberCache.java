package org.solmerio.engine.service.user;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.engine.service.shared.data.User;

/**
 * Maps simple string representations of UID numbers to LDAP usernames.
 */
public class LdapUsernameForUidNumberCache extends StorageCacheBase {
	/** Log4j logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The user's UID number in LDAP. */
	public static final String LDAP_USER_UID_NUMBER_FIELD = "ldap.user.uidnumber.field";

	/** Username by UID number. */
	private final Map<String, String> usernamesByUidNumbers = new HashMap<>();

	/** Returns the username for a UID number string representation. */
	/* package */ Optional<String> getUsernameForUidNumber(String uidNumber) {
		LOGGER.traceEntry(uidNumber, new Supplier[0]);

		// An unknown UID number yields an empty Optional, never null.
		return LOGGER
				.traceExit(Optional.ofNullable(usernamesByUidNumbers.get(uidNumber)));
	}

	/** Updates the user's mapping between UID number and username. */
	/* package */ void setMapping(User user) {
		String uidNumber = user.getAdditionalField(LDAP_USER_UID_NUMBER_FIELD);
		// A user without the field is only logged, and any mapping already stored stays in place.
		if (uidNumber != null) {
			// The suppliers are evaluated only when debug logging is enabled.
			LOGGER.debug("Mapping UID number '{}' to '{}", () -> uidNumber,
					user::getUsername);
			// A second user with the same UID number replaces the earlier username, so the last
			// call wins.
			usernamesByUidNumbers.put(uidNumber, user.getUsername());
		} else {
			LOGGER.info("Can't set UID number mapping for user '{}' without UID number.",
					user::getUsername);
		}
	}

	/** Returns whether the cache holds no mappings. */
	/* package */ boolean isEmpty() {
		return usernamesByUidNumbers.isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void invalidateThreadSafe() {
		LOGGER.debug("Invalidating LDAP username for UID number cache.");
		// After this, isEmpty returns true until setMapping adds an entry.
		usernamesByUidNumbers.clear();
	}
}
