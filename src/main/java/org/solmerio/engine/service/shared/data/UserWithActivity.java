package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Data class for user detailed information and its last activity
 */
public class UserWithActivity extends User {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** Property for the mapper */
	private static final String LAST_ACTIVITY = "lastActivity";

	/** Last user activity (date), measured in timestamp in millisec. from epoch */
	@JsonProperty(LAST_ACTIVITY)
	private final long lastActivity;

	/** Creates a complete user instance */
	public UserWithActivity(User user, long lastActivity) {
		// The copy constructor copies aliases and group IDs, while the additional details map
		// stays shared with the given user.
		super(user);
		// Milliseconds since the epoch, as stated on the field.
		this.lastActivity = lastActivity;
	}

	/** Returns the user's last activity (date). */
	public long getLastActivity() {
		return lastActivity;
	}

}
