package org.solmerio.engine.service.shared.client;

/**
 * Thrown when a call to a remote service fails. Carries the HTTP status code
 * of the response, if there was one.
 */
public class ServiceCallException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Status code used if there was no HTTP response. */
	public static final int NO_STATUS_CODE = -1;

	/** The HTTP status code of the response or {@link #NO_STATUS_CODE}. */
	private final int statusCode;

	/** Constructor. */
	public ServiceCallException(String message) {
		this(message, NO_STATUS_CODE);
	}

	/** Constructor. */
	public ServiceCallException(String message, Throwable cause) {
		super(message, cause);
		this.statusCode = NO_STATUS_CODE;
	}

	/** Constructor. */
	public ServiceCallException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	/** @see #statusCode */
	public int getStatusCode() {
		return statusCode;
	}
}
