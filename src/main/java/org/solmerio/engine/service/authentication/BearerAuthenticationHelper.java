package org.solmerio.engine.service.authentication;

import com.google.common.annotations.VisibleForTesting;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility class for receiving and validating JWTs. These JWT tokens can be used in two scenarios:
 * <ul>
 *     <li>To authenticate a user in the {@value HttpHeaders#AUTHORIZATION} header as {@value #BEARER_AUTHENTICATION_PREFIX} token</li>
 *     <li>To create an authenticated user session by using only the token as password with the special user {@value #BEARER_AUTHENTICATION_USER}</li>
 * </ul>
 * The administrative token {@value #BEARER_SESSION_SUFFIX} is added to the created sessions to track the Bearer login (and to differentiate it from a password login)
 */
public class BearerAuthenticationHelper {

	/** Suffix to add to the session cookie for a Bearer token login */
	public static final String BEARER_SESSION_SUFFIX = "BEARER";

	private static final Logger LOGGER = LogManager.getLogger();

	/** Prefix for bearer token values in {@value HttpHeaders#AUTHORIZATION} header */
	@VisibleForTesting
	static final String BEARER_AUTHENTICATION_PREFIX = "Bearer";

	/** User to which clients need to send their token to login via password and the token as password value */
	private static final String BEARER_AUTHENTICATION_USER = "-bearer-token-";

	/** Environment variable from which the public key is read */
	private static final String ENVIRONMENT_VARIABLE_NAME = "MELNEVO_BEARER_PUBLIC_KEY";

	/** Single static instance */
	public static final BearerAuthenticationHelper INSTANCE = new BearerAuthenticationHelper();

	/** Whether a usable public key and verifier are configured. */
	private final boolean enabled;

	/** Public key used to validate JWTs. This can either be an RSA or an EC key.  */
	private JWK publicKey;

	/** Signature verifier based on the public key. This can either be an RSSA or an ECDSA verifier. */
	private JWSVerifier verifier;

	private BearerAuthenticationHelper() {
		// The environment variable is read once, when INSTANCE is created at class initialization.
		this(System.getenv(ENVIRONMENT_VARIABLE_NAME));
	}

	@VisibleForTesting
	BearerAuthenticationHelper(String rsaPublicKey) {
		// Without the variable, both fields stay null and Bearer authentication is disabled.
		if (rsaPublicKey != null) {
			try {
				publicKey = JWK.parse(rsaPublicKey);
				verifier = buildVerifier(publicKey);
			} catch (ParseException | JOSEException e) {
				// A key that cannot be parsed or has an unsupported type is only logged. The
				// helper stays disabled and startup continues.
				LOGGER.error("Failed to process public key passed via environment variable " + ENVIRONMENT_VARIABLE_NAME + ": " + e.getMessage(), e);
			}
		}
		// Enabled only if both the key and its verifier were built.
		enabled = publicKey != null && verifier != null;
	}

	private static JWSVerifier buildVerifier(JWK publicKey) throws JOSEException {
		// Only EC and RSA keys are accepted; any other key type ends up in the catch in the
		// constructor.
		if (KeyType.EC.equals(publicKey.getKeyType())) {
			return new ECDSAVerifier(publicKey.toECKey());
		}

		if (KeyType.RSA.equals(publicKey.getKeyType())) {
			return new RSASSAVerifier(publicKey.toRSAKey());
		}
		throw new JOSEException("Unsupported key type: " + publicKey.getKeyType());
	}

	public static boolean isEnabled() {
		return INSTANCE.enabled;
	}

	/**
	 * Authenticate the user via Bearer authentication by either checking the {@value HttpHeaders#AUTHORIZATION} header
	 * or the credentials, that can be present via form login.
	 *
	 * @return null if authentication failed, otherwise a user object.
	 */
	public User authenticate(String authHeader, Pair<String, String> basicAuthenticationCredentials) {
		try {
			// The special username selects the token-as-password path. If Bearer is disabled this
			// returns null, and the caller then checks the credentials as an access key.
			if (basicAuthenticationCredentials != null && BEARER_AUTHENTICATION_USER.equals(basicAuthenticationCredentials.getFirst())) {
				if (!enabled) {
					return null;
				}
				return getUserFromJwt(basicAuthenticationCredentials.getSecond(), EJwtTokenType.API);
			} else if (enabled && authHeader != null && authHeader.startsWith(BEARER_AUTHENTICATION_PREFIX)) {
				return getUserFromJwt(StringUtils.stripPrefix(authHeader, BEARER_AUTHENTICATION_PREFIX).trim(),
						EJwtTokenType.API);
			} else {
				return null;
			}
		} catch (ParseException | JOSEException e) {
			LOGGER.debug("Failed to accept received JWT: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Parses the JWS JWT and checks it for correct signature and expiration (a yet unused and valid JWT). If it is deemed valid, this
	 * returns a {@link User} object with the username {@link JWTClaimsSet#getSubject()} and with all global admin permissions.
	 */
	@VisibleForTesting
	User getUserFromJwt(String jwt, EJwtTokenType expectedTokenType) throws ParseException, JOSEException {
		SignedJWT signedJWT = SignedJWT.parse(jwt);
		// The signature is verified before any claim is trusted.
		if (!signedJWT.verify(verifier)) {
			throw new JOSEException("Invalid signature!");
		}
		JWTClaimsSet claims = signedJWT.getJWTClaimsSet();
		// Exactly one audience is allowed, and it must equal the expected type's audience.
		if (claims.getAudience().size() != 1 || !claims.getAudience().contains(expectedTokenType.audience)) {
			throw new JOSEException("Invalid audience!");
		}
		String email = claims.getSubject();
		if (email == null) {
			throw new JOSEException("Subject missing!");
		}
		Date notBefore = claims.getNotBeforeTime();
		// nbf is mandatory, unlike in plain JWT processing.
		if (notBefore == null || Instant.now().isBefore(notBefore.toInstant())) {
			throw new JOSEException("JWT not yet valid!");
		}
		Date expirationTime = claims.getExpirationTime();
		if (expirationTime == null || Instant.now().isAfter(expirationTime.toInstant())) {
			throw new JOSEException("JWT no longer valid!");
		}
		Duration tokenLifetime = Duration.between(notBefore.toInstant(), expirationTime.toInstant());
		// Lifetime must be strictly below the maximum. An API token whose exp is exactly one hour
		// after nbf is rejected.
		if (!tokenLifetime.minus(expectedTokenType.maxTokenLifetime).isNegative()) {
			throw new JOSEException("JWT with too long expiration!");
		}
		return createAdminUser(email);
	}

	/** Creates a {@link User} object with the username set to the given email that belongs to the Administrators group */
	static User createAdminUser(String email) {
		// Email serves as both username and the fourth field, with empty second and third fields.
		// Permissions come only from the Administrators group.
		User user = new User(email, "", "", email, "DenyAll");
		user.addGroupIds(Set.of("Administrators"));
		return user;
	}

	/** Permitted token types */
	public enum  EJwtTokenType {
		/** Persistent access token */
		API("melnevo-api", Duration.ofHours(1)),
		/** Short lived temporary session token */
		LOGIN("melnevo-login", Duration.ofSeconds(10));

		/**
		 * Must match the JWT aud claim exactly.
		 */
		private final String audience;
		private final Duration maxTokenLifetime;

		EJwtTokenType(String audience, Duration maxTokenLifetime) {
			this.audience = audience;
			this.maxTokenLifetime = maxTokenLifetime;
		}

		public String getAudience() {
			return audience;
		}

		public Duration getMaxTokenLifetime() {
			return maxTokenLifetime;
		}

	}
}
