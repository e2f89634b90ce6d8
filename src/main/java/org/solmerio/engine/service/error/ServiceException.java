package org.solmerio.engine.service.error;

/**
 * Base class of the exceptions thrown by services of the legacy service
 * framework. Each carries the HTTP status code of the response.
 */
public abstract class ServiceException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The user of the failed request, or <code>null</code>. */
	private String user;

	/** Constructor. */
	protected ServiceException(String message) {
		super(message);
	}

	/** Constructor. */
	protected ServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Returns the HTTP status code of the response. */
	public abstract int getHttpResponseCode();

	/** Returns the user of the failed request, or <code>null</code>. */
	public String getUser() {
		return user;
	}

	/** Sets the user of the failed request. */
	public void setUser(String user) {
		this.user = user;
	}
}
