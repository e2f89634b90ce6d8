package com.melnevo.index.requirements_tracing.tools.polarion.client.exception;

/** Signals that no session could be opened or kept with the Polarion server (e.g. a failed log-in). */
public class PolarionSessionException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public PolarionSessionException(String message) {
		super(message);
	}

	/** Constructor. */
	public PolarionSessionException(String message, Throwable cause) {
		super(message, cause);
	}
}
