// Stand-in for the JWT library's reader (that library is not served).
package com.atlassian.jwt.reader;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtVerificationException;

import java.util.Map;

/** Reads and verifies tokens of one issuer. */
public interface JwtReader {

	/**
	 * Parses the token and verifies its signature, its time of validity and the given claims (claim name to the
	 * value it must have).
	 */
	Jwt readAndVerify(String jwt, Map<String, ?> requiredClaims) throws JwtParseException, JwtVerificationException;
}
