package org.solmerio.engine.service.api.provider;

/**
 * Thrown by parameter converters for a value that cannot be converted. The
 * converters turn it into a 400 response naming the parameter.
 */
public class InvalidValueException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public InvalidValueException(String message) {
		super(message);
	}

	/** Constructor. */
	public InvalidValueException(String message, Throwable cause) {
		super(message, cause);
	}
}
