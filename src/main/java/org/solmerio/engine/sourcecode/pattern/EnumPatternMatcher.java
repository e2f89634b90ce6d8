package org.solmerio.engine.sourcecode.pattern;

import java.util.regex.Matcher;

/**
 * Finds the matches of a pattern over a sequence of enum values (such as token
 * types); positions are indexes into the sequence.
 */
public class EnumPatternMatcher {

	/** The matcher over the encoded sequence, one character per value. */
	private final Matcher matcher;

	/** Constructor. */
	/* package */ EnumPatternMatcher(Matcher matcher) {
		this.matcher = matcher;
	}

	/** Finds the next match; returns whether there is one. */
	public boolean find() {
		return matcher.find();
	}

	/** Returns the index of the first value of the current match. */
	public int start() {
		return matcher.start();
	}

	/** Returns the index after the last value of the current match. */
	public int end() {
		return matcher.end();
	}
}
