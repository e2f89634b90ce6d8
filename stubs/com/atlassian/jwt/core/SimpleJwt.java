// Stand-in for the JWT library's token implementation (that library is not served).
package com.atlassian.jwt.core;

import com.atlassian.jwt.Jwt;

/** A JSON web token given by its issuer and claims. */
public class SimpleJwt implements Jwt {

	private final String issuer;

	private final String jsonPayload;

	/** Constructor. */
	public SimpleJwt(String issuer, String jsonPayload) {
		this.issuer = issuer;
		this.jsonPayload = jsonPayload;
	}

	@Override
	public String getIssuer() {
		return issuer;
	}

	@Override
	public String getJsonPayload() {
		return jsonPayload;
	}
}
