package org.solmerio.lib.commons.net;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for URLs.
 */
public final class UrlUtils {

	private UrlUtils() {
		// static helpers only
	}

	/** Encodes the value (as UTF-8) for use as a query parameter; spaces become %20. */
	public static String encodeQueryParameter(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
