package org.solmerio.engine.service.authentication;

import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.NewCookie;

import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Handles creation of Melnevo session cookies.
 */
/* package */ class SessionCookie {

	/**
	 * Prefix of the name of the session cookie.
	 */
	private static final String SESSION_COOKIE_NAME = "melnevo-session";

	/**
	 * SameSite attribute appended to the session cookie.
	 */
	private static final String SESSION_COOKIE_SAME_SITE_ATTRIBUTE = ";SameSite=";
	private static final String SAME_SITE_NONE = "None";
	private static final String SAME_SITE_LAX = "Lax";

	private static final String HEADER_X_FORWARDED_PROTO = "X-Forwarded-Proto";
	private static final String HEADER_FORWARDED = "Forwarded";

	private final String sessionCookieName;

	public SessionCookie(int port, String instanceName) {
		String instanceNameSuffix = "";
		if (!StringUtils.isEmpty(instanceName)) {
			// Use instance name to distinguish session cookies of multiple Melnevo instances run locally on same port
			instanceNameSuffix = "-" + instanceName.toLowerCase().replaceAll("\\s", "");
		}
		this.sessionCookieName = SESSION_COOKIE_NAME + "-" + port + instanceNameSuffix;
	}

	public String getSessionCookieName() {
		return sessionCookieName;
	}

	/**
	 * Creates a new Melnevo session cookie for the given authentication info.
	 *
	 * @param requestHeaders       for the current request, may be null
	 * @param serverConfiguration  configuration for the current server
	 * @param sessionTokenValue    the value that should be set for the session token cookie
	 * @param timeoutInSeconds     the lifetime in seconds or 0 if the session will be removed immediately.
	 * @return the new session cookie with its attributes
	 */
	public String createSessionCookie(MultivaluedMap<String, String> requestHeaders,
			ServerConfiguration serverConfiguration, String sessionTokenValue, long timeoutInSeconds) {

		String cookiePath = StringUtils.ensureStartsWith(serverConfiguration.getUrlPrefix(), "/");

		boolean cookieSecure = (serverConfiguration.isHttpsConfigured() || isHttpsTerminatedProxyRequest(requestHeaders))
				&& !Boolean.getBoolean(SecurityUtils.DISABLE_HTTPS_REDIRECT_SYSTEM_PROPERTY);
		boolean cookieHttpOnly = true;

		NewCookie newCookie = new NewCookie(getSessionCookieName(), sessionTokenValue, cookiePath, null,
				Cookie.DEFAULT_VERSION, null, (int) timeoutInSeconds, null, cookieSecure, cookieHttpOnly);

		// SameSite=None only works together with Secure, so Lax is used otherwise.
		String sameSiteAttribute = SESSION_COOKIE_SAME_SITE_ATTRIBUTE + (cookieSecure ? SAME_SITE_NONE : SAME_SITE_LAX);
		return newCookie + sameSiteAttribute;
	}

	private static boolean isHttpsTerminatedProxyRequest(MultivaluedMap<String, String> requestHeaders) {
		// an explicitly set system property takes precedence over the request headers
		if (System.getProperty(SecurityUtils.USES_PROXY_HTTPS_TERMINATION) != null) {
			return Boolean.getBoolean(SecurityUtils.USES_PROXY_HTTPS_TERMINATION);
		}
		if (requestHeaders != null) {
			String header = requestHeaders.getFirst(HEADER_X_FORWARDED_PROTO);
			if (header != null) {
				return header.equalsIgnoreCase("https");
			}
			header = requestHeaders.getFirst(HEADER_FORWARDED);
			if (header != null) {
				return header.toLowerCase().contains("proto=https");
			}
		}
		return false;
	}

	/**
	 * Creates a session cookie with an invalid value and timeout 0 to delete the current session cookie, e.g., upon
	 * logout or when a session is timed out.
	 */
	public String createSessionRemovalCookie(MultivaluedMap<String, String> requestHeaders,
			ServerConfiguration serverConfiguration) {
		return createSessionCookie(requestHeaders, serverConfiguration, "invalid", 0);
	}
}
