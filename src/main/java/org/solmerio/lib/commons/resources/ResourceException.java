package org.solmerio.lib.commons.resources;

/** Thrown if a {@link Resource} can not be found or read. */
public class ResourceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ResourceException(String message) {
		super(message);
	}

	/** Constructor. */
	public ResourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
