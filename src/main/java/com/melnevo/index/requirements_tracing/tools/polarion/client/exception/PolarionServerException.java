package com.melnevo.index.requirements_tracing.tools.polarion.client.exception;

/** Signals that the Polarion server answered a request with an error. */
public class PolarionServerException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public PolarionServerException(String message) {
		super(message);
	}

	/** Constructor. */
	public PolarionServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
