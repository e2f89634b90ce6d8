// Stand-in for the JWT library's reader factory (that library is not served).
package com.atlassian.jwt.reader;

import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;

/** Creates the reader for a token, according to its issuer. */
public interface JwtReaderFactory {

	/** Returns the reader that verifies the given token. */
	JwtReader getReader(String jwt)
			throws JwtParseException, JwtUnknownIssuerException, JwtIssuerLacksSharedSecretException;
}
