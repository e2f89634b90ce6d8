package org.solmerio.engine.service.user;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.engine.service.shared.data.User;

/** Cache for searching username by Apple Directory Services ID (DSID) provided by LDAP. */
public class LdapUsernameForAppleDirectoryServicesIDCache extends StorageCacheBase {

	/** The log. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The LDAP field containing the DSID */
	public static final String APPLE_DIRECTORY_SERVICES_ID_FIELD = "ldap.user.apple.dsid.field";

	/** The mapping between UID numbers and usernames */
	private final Map<String, String> usernamesByUidNumbers = new HashMap<>();

	/** Get the username for an UID number. */
	Optional<String> getUsernameForUidNumber(String uidNumber) {
		LOGGER.traceEntry(uidNumber);
		return LOGGER.traceExit(Optional.ofNullable(usernamesByUidNumbers.get(uidNumber)));
	}

	/** Add a mapping between the user's UID number and username. */
	void setMapping(User user) {
		// The DSID is read from the user's additional field under this key. Users without it are
		// only logged and get no entry, so a lookup for them returns empty.
		String uidNumber = user.getAdditionalField(APPLE_DIRECTORY_SERVICES_ID_FIELD);
		if (uidNumber != null) {
			LOGGER.debug("Mapping DSID for user '{}' to '{}", () -> uidNumber, user::getUsername);
			// A later user with the same DSID overwrites the earlier mapping, so the last user
			// stored under it wins.
			usernamesByUidNumbers.put(uidNumber, user.getUsername());
		} else {
			LOGGER.info("User '{}' is missing DSID.", user::getUsername);
		}
	}

	/** Whether the cache is empty. */
	boolean isEmpty() {
		return usernamesByUidNumbers.isEmpty();
	}

	@Override
	public synchronized void invalidateThreadSafe() {
		LOGGER.debug("Invalidating LDAP username for Directory Services ID cache.");
		// An empty cache is what UserIndex treats as "not built yet", so after this the next DSID
		// lookup rebuilds the mapping from all stored users.
		usernamesByUidNumbers.clear();
	}
}
