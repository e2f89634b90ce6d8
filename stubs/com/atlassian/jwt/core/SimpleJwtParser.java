// Stand-in for the JWT library's parser (that library is not served): hands on to nimbus-jose-jwt.
package com.atlassian.jwt.core;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.exception.JwtParseException;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;

import java.text.ParseException;

/** Parses JSON web tokens without verifying them. */
public class SimpleJwtParser {

	/** Parses the (serialized) token. */
	public Jwt parse(String jwt) throws JwtParseException {
		try {
			JWT parsed = JWTParser.parse(jwt);
			JWTClaimsSet claims = parsed.getJWTClaimsSet();
			return new SimpleJwt(claims.getIssuer(), claims.toString());
		} catch (ParseException | RuntimeException e) {
			throw new JwtParseException("Cannot parse the JWT: " + e.getMessage(), e);
		}
	}
}
