// Stand-in for the JWT library's shared secret lookup (that library is not served).
package com.atlassian.jwt.reader;

import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;

/** Looks up the secret shared with an issuer, with which its tokens are signed (HMAC). */
public interface JwtIssuerSharedSecretService {

	/** Returns the shared secret of the issuer. */
	String getSharedSecret(String issuer) throws JwtIssuerLacksSharedSecretException, JwtUnknownIssuerException;
}
