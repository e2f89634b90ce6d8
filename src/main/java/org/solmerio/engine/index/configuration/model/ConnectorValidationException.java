package org.solmerio.engine.index.configuration.model;

/**
 * Exception thrown if a connector (or an option pointing to an external resource) does not
 * validate against the user configuration.
 */
public class ConnectorValidationException extends Exception {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ConnectorValidationException(String message) {
		super(message);
	}

	/** Constructor. */
	public ConnectorValidationException(Throwable cause) {
		super(cause);
	}

	/** Constructor. */
	public ConnectorValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
