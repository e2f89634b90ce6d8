package org.solmerio.engine.service.authentication;

import java.time.Duration;

import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * A user cached by the {@link AuthenticationRequestHandler} for a session or access key. The entry is valid for a
 * short time only, after which the session or key is checked against the indexes again.
 */
public class CachedUser {

	/** How long a cached user is valid. */
	private static final Duration VALIDITY = Duration.ofMinutes(1);

	/** The cached user. */
	private final User user;

	/** The time (epoch milliseconds) until which the entry is valid. */
	private final long validUntil;

	/** Constructor. */
	public CachedUser(User user) {
		this.user = user;
		this.validUntil = DateTimeUtils.millisNow() + VALIDITY.toMillis();
	}

	/** Returns whether the entry may still be used. */
	public boolean isValid() {
		return DateTimeUtils.millisNow() < validUntil;
	}

	/** Returns a copy of the user, so that changes by the caller do not reach the cache. */
	public User access() {
		return new User(user);
	}

	/** Returns the username of the cached user. */
	public String getUsernameWithoutAccess() {
		return user.getUsername();
	}
}
