// Stand-in for the JWT library's issuer validator (that library is not served).
package com.atlassian.jwt.reader;

/** Decides which issuers of tokens are known. */
public interface JwtIssuerValidator {

	/** Whether tokens of the issuer may be accepted. */
	boolean isValid(String issuer);
}
