package org.solmerio.engine.core.pattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * A list of compiled regex {@link Pattern}s that can be checked against strings as a whole.
 */
public class PatternList extends ArrayList<Pattern> {

	private static final long serialVersionUID = 1L;

	/** Creates a list of the given patterns. */
	public PatternList(Pattern... patterns) {
		super(Arrays.asList(patterns));
	}

	/** Returns whether any pattern matches the whole string. */
	public boolean matchesAny(String string) {
		for (Pattern pattern : this) {
			if (pattern.matcher(string).matches()) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether any pattern is found somewhere in the string. */
	public boolean findsAnyIn(String string) {
		for (Pattern pattern : this) {
			if (pattern.matcher(string).find()) {
				return true;
			}
		}
		return false;
	}
}
