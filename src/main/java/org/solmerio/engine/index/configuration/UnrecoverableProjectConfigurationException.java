package org.solmerio.engine.index.configuration;

/**
 * Project configuration exception that cannot be recovered from.
 */
public class UnrecoverableProjectConfigurationException extends ProjectConfigurationException {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            The message.
	 */
	public UnrecoverableProjectConfigurationException(String message) {
		// All constructors pass their arguments unchanged to ProjectConfigurationException; only
		// the type marks the failure as unrecoverable.
		super(message);
	}

	/**
	 * @param cause
	 *            Cause of the Failure.
	 */
	public UnrecoverableProjectConfigurationException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message
	 *            The message.
	 * @param cause
	 *            Cause of the Failure.
	 */
	public UnrecoverableProjectConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
