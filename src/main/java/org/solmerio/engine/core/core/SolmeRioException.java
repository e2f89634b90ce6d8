package org.solmerio.engine.core.core;

/**
 * Base class for the checked exceptions of the engine.
 */
public class SolmeRioException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SolmeRioException(String message) {
		super(message);
	}

	/** Constructor. */
	public SolmeRioException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public SolmeRioException(String message, Throwable cause) {
		super(message, cause);
	}
}
