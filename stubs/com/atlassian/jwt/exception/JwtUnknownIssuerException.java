// Stand-in for the JWT library's JwtUnknownIssuerException (that library is not served).
package com.atlassian.jwt.exception;

/** Thrown if the token's issuer is not known. */
public class JwtUnknownIssuerException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JwtUnknownIssuerException(String message) {
		super(message);
	}

	/** Constructor. */
	public JwtUnknownIssuerException(String message, Throwable cause) {
		super(message, cause);
	}
}
