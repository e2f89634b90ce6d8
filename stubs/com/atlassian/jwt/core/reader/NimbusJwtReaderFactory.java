// Stand-in for the JWT library's reader factory (that library is not served): verification hands on to nimbus-jose-jwt.
package com.atlassian.jwt.core.reader;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.core.SimpleJwt;
import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;
import com.atlassian.jwt.exception.JwtVerificationException;
import com.atlassian.jwt.reader.JwtIssuerSharedSecretService;
import com.atlassian.jwt.reader.JwtIssuerValidator;
import com.atlassian.jwt.reader.JwtReader;
import com.atlassian.jwt.reader.JwtReaderFactory;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

/** Creates readers that verify HMAC-signed tokens with the secret shared with their issuer. */
public class NimbusJwtReaderFactory implements JwtReaderFactory {

	/** Allowed clock difference for the times of validity, in milliseconds. */
	private static final long CLOCK_SKEW_MILLIS = 30_000;

	private final JwtIssuerValidator issuerValidator;

	private final JwtIssuerSharedSecretService sharedSecretService;

	/** Constructor. */
	public NimbusJwtReaderFactory(JwtIssuerValidator issuerValidator,
			JwtIssuerSharedSecretService sharedSecretService) {
		this.issuerValidator = issuerValidator;
		this.sharedSecretService = sharedSecretService;
	}

	@Override
	public JwtReader getReader(String jwt)
			throws JwtParseException, JwtUnknownIssuerException, JwtIssuerLacksSharedSecretException {
		String issuer = parse(jwt).claims().getIssuer();
		if (issuer == null) {
			throw new JwtParseException("The JWT has no issuer");
		}
		if (!issuerValidator.isValid(issuer)) {
			throw new JwtUnknownIssuerException("Unknown JWT issuer " + issuer);
		}
		String secret = sharedSecretService.getSharedSecret(issuer);
		if (secret == null) {
			throw new JwtIssuerLacksSharedSecretException("No shared secret for JWT issuer " + issuer);
		}
		return (token, requiredClaims) -> verify(token, secret, requiredClaims);
	}

	private static Jwt verify(String jwt, String secret, Map<String, ?> requiredClaims)
			throws JwtParseException, JwtVerificationException {
		ParsedToken parsed = parse(jwt);
		SignedJWT signed = parsed.signed();
		JWTClaimsSet claims = parsed.claims();
		if (!JWSAlgorithm.Family.HMAC_SHA.contains(signed.getHeader().getAlgorithm())) {
			throw new JwtVerificationException("The JWT is not signed with a shared secret (HMAC) but with "
					+ signed.getHeader().getAlgorithm());
		}
		try {
			if (!signed.verify(new MACVerifier(secret.getBytes(StandardCharsets.UTF_8)))) {
				throw new JwtVerificationException("The signature of the JWT is not valid");
			}
		} catch (JOSEException e) {
			throw new JwtVerificationException("The signature of the JWT cannot be verified: " + e.getMessage(), e);
		}
		long now = System.currentTimeMillis();
		Date expiration = claims.getExpirationTime();
		if (expiration != null && expiration.getTime() + CLOCK_SKEW_MILLIS < now) {
			throw new JwtVerificationException("The JWT expired at " + expiration);
		}
		Date notBefore = claims.getNotBeforeTime();
		if (notBefore != null && notBefore.getTime() - CLOCK_SKEW_MILLIS > now) {
			throw new JwtVerificationException("The JWT is not valid before " + notBefore);
		}
		for (Map.Entry<String, ?> claim : requiredClaims.entrySet()) {
			if (!Objects.equals(String.valueOf(claims.getClaim(claim.getKey())), String.valueOf(claim.getValue()))) {
				throw new JwtVerificationException(
						"The JWT claim " + claim.getKey() + " does not have the expected value");
			}
		}
		return new SimpleJwt(claims.getIssuer(), claims.toString());
	}

	private static ParsedToken parse(String jwt) throws JwtParseException {
		try {
			SignedJWT signed = SignedJWT.parse(jwt);
			return new ParsedToken(signed, signed.getJWTClaimsSet());
		} catch (ParseException | RuntimeException e) {
			throw new JwtParseException("Cannot parse the JWT: " + e.getMessage(), e);
		}
	}

	/** A signed token with its claims. */
	private record ParsedToken(SignedJWT signed, JWTClaimsSet claims) {
	}
}
