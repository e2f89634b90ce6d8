package org.solmerio.lib.commons.filesystem;

import java.util.regex.Pattern;

/**
 * Converts ANT file patterns into regular expressions. In a pattern, "?" matches one character and "*" any number
 * of characters within a path segment, "**" any number of segments, and a pattern ending in "/" matches everything
 * below that directory. All other characters match themselves.
 */
public final class AntPatternUtils {

	private AntPatternUtils() {
		// static helpers only
	}

	/** Converts the ANT pattern into a regular expression that must match a whole path. */
	public static Pattern convertPattern(String antPattern, boolean caseSensitive) {
		String pattern = antPattern;
		if (pattern.endsWith("/")) {
			pattern += "**";
		}
		StringBuilder regex = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			char character = pattern.charAt(i);
			if (pattern.startsWith("**/", i)) {
				regex.append("(?:.*/)?");
				i += 3;
			} else if (pattern.startsWith("/**", i) && i + 3 == pattern.length()) {
				regex.append("(?:/.*)?");
				i += 3;
			} else if (pattern.startsWith("**", i)) {
				regex.append(".*");
				i += 2;
			} else if (character == '*') {
				regex.append("[^/]*");
				i++;
			} else if (character == '?') {
				regex.append("[^/]");
				i++;
			} else {
				regex.append(Pattern.quote(String.valueOf(character)));
				i++;
			}
		}
		int flags = 0;
		if (!caseSensitive) {
			flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		}
		return Pattern.compile(regex.toString(), flags);
	}

	/**
	 * Converts the ANT pattern into a regular expression. Since every character other than the wildcards is quoted,
	 * this never fails, whatever the input.
	 */
	public static Pattern convertPatternSafe(String antPattern, boolean caseSensitive) {
		return convertPattern(antPattern, caseSensitive);
	}
}
