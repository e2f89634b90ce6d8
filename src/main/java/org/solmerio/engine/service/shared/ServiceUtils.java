package org.solmerio.engine.service.shared;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/** Utility methods shared by services and their clients. */
public class ServiceUtils {

	/** Characters that identifiers must not contain, as they are used in URLs. */
	private static final String INVALID_IDENTIFIER_CHARACTERS = "/\\?#%";

	/**
	 * Returns an error message if the given identifier is empty or contains
	 * characters not allowed in identifiers (e.g. "/"). The description names the
	 * identifier in the message.
	 */
	public static Optional<String> getErrorMessageForInvalidIdentifiers(String identifier, String description) {
		if (identifier == null || identifier.isEmpty()) {
			return Optional.of(description + " must not be empty.");
		}
		for (char character : identifier.toCharArray()) {
			if (INVALID_IDENTIFIER_CHARACTERS.indexOf(character) >= 0 || Character.isISOControl(character)) {
				return Optional.of(description + " '" + identifier + "' must not contain any of the characters "
						+ INVALID_IDENTIFIER_CHARACTERS + " or control characters.");
			}
		}
		return Optional.empty();
	}

	/** Encodes the given string as one path segment of a URL (e.g. "/" becomes "%2F"). */
	public static String encodePathSegment(String segment) {
		return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
