// Stand-in for the JWT library's token (that library is not served; parsing hands on to nimbus-jose-jwt).
package com.atlassian.jwt;

/** A parsed JSON web token. */
public interface Jwt {

	/** Returns the issuer ("iss" claim), or null. */
	String getIssuer();

	/** Returns the claims as JSON. */
	String getJsonPayload();
}
