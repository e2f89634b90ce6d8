package org.solmerio.engine.service.authentication;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for authentication.
 */
public class SecurityUtils {

	/**
	 * System property which, if set, allows disabling the redirection from HTTP-> HTTPS when using the built-in web
	 * server.
	 */
	public static final String DISABLE_HTTPS_REDIRECT_SYSTEM_PROPERTY = "com.melnevo.ssl.disable-redirect";

	/**
	 * System property which, if set, allows disabling the sending of HSTS headers.
	 */
	public static final String DISABLE_HSTS_SYSTEM_PROPERTY = "com.melnevo.ssl.disable-hsts";

	/**
	 * System property which, if set, states whether HTTPS is terminated by a proxy in front of the server.
	 */
	public static final String USES_PROXY_HTTPS_TERMINATION = "com.melnevo.proxy.https-termination";

	/** Constant for the basic authentication prefix (including the space) for HTTP header values */
	private static final String BASIC_AUTHENTICATION_PREFIX = "Basic ";

	/**
	 * Encoding used by default for authentication. Important for special chars such as umlauts to work.
	 */
	private static final Charset AUTHENTICATION_DEFAULT_ENCODING = StandardCharsets.ISO_8859_1;

	/** Separator inserted between username and password */
	/* package */ static final String USERNAME_PASSWORD_SEPARATOR = ":";

	/** Random number generator for secure random strings */
	private static final SecureRandom RANDOM = getSecureRandom();

	/** Returns a secure random generator. */
	public static SecureRandom getSecureRandom() {
		try {
			return SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionError("Standard secure random algorithm SAH1PRNG not found!", e);
		}
	}

	/** Returns a secure random string. */
	public static String getRandomString(int length) {
		CCSMAssert.isTrue(length > 0, "Length must be positive");

		byte[] randomBytes = new byte[length * 2];
		RANDOM.nextBytes(randomBytes);

		String encoded = Base64.encodeBase64URLSafeString(randomBytes);
		encoded = encoded.replaceAll("[_-]", "");

		if (encoded.length() < length) {
			// repeat on failure
			return getRandomString(length);
		}

		encoded = encoded.substring(0, length);
		return encoded;
	}

	/**
	 * Builds an {@code HTTP Authentication} header value for the given credentials to add to outgoing HTTP requests.
	 */
	public static String getBasicAuthenticationHeader(String username, String accessKey) {
		String userAndPass = username + USERNAME_PASSWORD_SEPARATOR + accessKey;
		byte[] encoded = Base64.encodeBase64(userAndPass.getBytes(AUTHENTICATION_DEFAULT_ENCODING));
		return BASIC_AUTHENTICATION_PREFIX + new String(encoded, StandardCharsets.UTF_8);
	}

	/**
	 * Parses {@code HTTP Authentication} header values
	 */
	public static Pair<String, String> getBasicAuthenticationCredentials(String authenticationHeader) {
		if (authenticationHeader != null && authenticationHeader.startsWith(BASIC_AUTHENTICATION_PREFIX)) {
			String userAndPass = StringUtils.stripPrefix(authenticationHeader, BASIC_AUTHENTICATION_PREFIX);
			byte[] decoded = Base64.decodeBase64(userAndPass);
			return splitUsernameAndPassword(new String(decoded, AUTHENTICATION_DEFAULT_ENCODING));
		}
		return null;
	}

	/** Split the given combined username and password */
	/* package */ static Pair<String, String> splitUsernameAndPassword(String combined) {
		// with the limit, the password keeps any further occurrences of the separator
		String[] parts = combined.split(USERNAME_PASSWORD_SEPARATOR, 2);
		if (parts.length < 2) {
			return null;
		}
		return new Pair<>(parts[0], parts[1]);
	}

}
