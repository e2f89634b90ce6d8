package com.melnevo.core.authenticate.base;

/** Thrown if a server, user or group can not be found in an authentication tool. */
public class AuthenticationEntityNotFoundException extends AuthenticationToolException {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public AuthenticationEntityNotFoundException(String message) {
		super(message);
	}
}
