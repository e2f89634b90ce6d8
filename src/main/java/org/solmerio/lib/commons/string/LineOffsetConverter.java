package org.solmerio.lib.commons.string;

import java.util.Arrays;

/**
 * Converts between character offsets (0-based) in a text and line numbers (1-based). Line breaks may be \n, \r
 * or \r\n.
 */
public class LineOffsetConverter {

	/** The offsets at which the lines start; index 0 is line 1. */
	private final int[] lineStarts;

	/** The length of the text. */
	private final int textLength;

	/** Constructor. */
	public LineOffsetConverter(String text) {
		textLength = text.length();
		int[] starts = new int[16];
		int count = 1;
		for (int i = 0; i < text.length(); i++) {
			char character = text.charAt(i);
			if (character == '\n' || (character == '\r' && (i + 1 >= text.length() || text.charAt(i + 1) != '\n'))) {
				if (count == starts.length) {
					starts = Arrays.copyOf(starts, count * 2);
				}
				starts[count++] = i + 1;
			}
		}
		lineStarts = Arrays.copyOf(starts, count);
	}

	/** Returns the number of lines of the text. */
	public int getLineCount() {
		return lineStarts.length;
	}

	/** Returns the (1-based) line that holds the offset. */
	public int getLine(int offset) {
		int index = Arrays.binarySearch(lineStarts, offset);
		if (index >= 0) {
			return index + 1;
		}
		return -index - 1;
	}

	/**
	 * Returns the offset at which the (1-based) line starts. The line after the last one is taken to start one
	 * character after the end of the text.
	 */
	public int getOffset(int line) {
		if (line == lineStarts.length + 1) {
			return textLength + 1;
		}
		return lineStarts[line - 1];
	}
}
