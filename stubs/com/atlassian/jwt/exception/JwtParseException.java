// Stand-in for the JWT library's JwtParseException (that library is not served).
package com.atlassian.jwt.exception;

/** Thrown if the token cannot be parsed. */
public class JwtParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JwtParseException(String message) {
		super(message);
	}

	/** Constructor. */
	public JwtParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
