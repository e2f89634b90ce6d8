// Stand-in for the JWT library's JwtIssuerLacksSharedSecretException (that library is not served).
package com.atlassian.jwt.exception;

/** Thrown if no shared secret is known for the token's issuer. */
public class JwtIssuerLacksSharedSecretException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public JwtIssuerLacksSharedSecretException(String message) {
		super(message);
	}

	/** Constructor. */
	public JwtIssuerLacksSharedSecretException(String message, Throwable cause) {
		super(message, cause);
	}
}
