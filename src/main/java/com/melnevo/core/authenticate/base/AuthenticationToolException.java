package com.melnevo.core.authenticate.base;

/** Thrown if the communication with an authentication tool (e.g. a directory server) fails. */
public class AuthenticationToolException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public AuthenticationToolException(String message) {
		super(message);
	}

	/** Constructor. */
	public AuthenticationToolException(String message, Throwable cause) {
		super(message, cause);
	}
}
