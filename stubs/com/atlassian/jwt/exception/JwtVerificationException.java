// Stand-in for the JWT library's JwtVerificationException (that library is not served).
package com.atlassian.jwt.exception;

/** Thrown if the token's signature or claims are not valid. */
public class JwtVerificationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JwtVerificationException(String message) {
		super(message);
	}

	/** Constructor. */
	public JwtVerificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
