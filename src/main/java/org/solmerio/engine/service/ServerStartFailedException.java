package org.solmerio.engine.service;

/**
 * Thrown when the HTTP server cannot be started, e.g. because of an invalid
 * keystore or a port that is already in use.
 */
public class ServerStartFailedException extends RuntimeException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ServerStartFailedException(String message) {
		super(message);
	}

	/** Constructor. */
	public ServerStartFailedException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public ServerStartFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
