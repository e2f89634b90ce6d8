package com.melnevo.core.authenticate.base;

/** Thrown if a request to an authentication tool fails because of invalid input of the client. */
public class AuthenticationToolClientException extends AuthenticationToolException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public AuthenticationToolClientException(String message) {
		super(message);
	}

	/** Constructor. */
	public AuthenticationToolClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
