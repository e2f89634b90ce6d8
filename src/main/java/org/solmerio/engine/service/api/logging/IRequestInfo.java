package org.solmerio.engine.service.api.logging;

import java.net.URI;

import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Interface for storing data regarding the currently active incoming API request.
 */
public interface IRequestInfo {

	/** Returns the HTTP method of this request. */
	EHttpMethod httpMethod();

	/** Returns the URI that is being requested. */
	URI requestUri();

	/** Returns the unique ID for this request. */
	String requestId();

	/**
	 * Returns the username of the logged-in user, or the pseudonym if pseudonymization is active.
	 */
	String username();

	/** Returns the IP address of the requesting client. */
	String ipAddress();

	/** Returns the user-agent header field of the request. */
	String userAgent();

	/**
	 * Returns the time since the start of this request in nanoseconds. This number only has meaning in comparison to
	 * other nanosecond values and is not related to the absolute time.
	 */
	long timeSinceRequestStartInNanoseconds();

}
