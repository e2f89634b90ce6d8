package org.solmerio.engine.commons.util;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Thrown if JSON cannot be read or does not fit the expected type.
 */
public class JsonSerializationException extends SolmeRioException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JsonSerializationException(String message) {
		super(message);
	}

	/** Constructor. */
	public JsonSerializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
