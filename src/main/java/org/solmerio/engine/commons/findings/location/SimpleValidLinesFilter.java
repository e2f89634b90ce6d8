package org.solmerio.engine.commons.findings.location;

/** Accepts the lines that exist in a text with a known number of lines. */
public class SimpleValidLinesFilter {

	/** The number of lines of the text. */
	private final int lineCount;

	/** Constructor. */
	public SimpleValidLinesFilter(int lineCount) {
		this.lineCount = lineCount;
	}

	/** Returns whether the (1-based) line exists in the text. */
	public boolean isValidLine(int line) {
		return line >= 1 && line <= lineCount;
	}
}
