package org.solmerio.lib.commons.string;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * A regular expression with the replacement for its matches.
 */
public class RegexReplacement implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The compiled pattern. */
	private final Pattern pattern;

	/** The replacement, which may refer to groups of the pattern ($1). */
	private final String replacement;

	/** Constructor. Throws {@link java.util.regex.PatternSyntaxException} for an invalid pattern. */
	public RegexReplacement(String pattern, String replacement) {
		this.pattern = Pattern.compile(pattern);
		this.replacement = replacement;
	}

	/** Returns the pattern. */
	public Pattern getPattern() {
		return pattern;
	}

	/** Returns the replacement. */
	public String getReplacement() {
		return replacement;
	}
}
