package org.solmerio.engine.index.configuration;

/**
 * Exception thrown if a project configuration is invalid or cannot be applied.
 */
public class ProjectConfigurationException extends Exception {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ProjectConfigurationException(String message) {
		super(message);
	}

	/** Constructor. */
	public ProjectConfigurationException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public ProjectConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
