package org.solmerio.lib.commons.diff;

import java.util.ArrayList;
import java.util.List;

/** The lines of a text together with their offsets. Line breaks are "\n", "\r\n" or "\r". */
class TextLines {

	/** The lines without line breaks. */
	final List<String> lines = new ArrayList<>();

	/** The start offset of each line. */
	final List<Integer> startOffsets = new ArrayList<>();

	/** The end offset (inclusive, without line break) of each line; start - 1 for an empty line. */
	final List<Integer> endOffsets = new ArrayList<>();

	/** Splits the given text into lines. An empty text has no lines. */
	TextLines(String text) {
		int start = 0;
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c == '\n' || c == '\r') {
				add(text, start, i);
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
				start = i + 1;
			}
			i++;
		}
		if (start < text.length()) {
			add(text, start, text.length());
		}
	}

	private void add(String text, int start, int end) {
		lines.add(text.substring(start, end));
		startOffsets.add(start);
		endOffsets.add(end - 1);
	}

	/**
	 * Converts the given changed lines (0-based indexes) into alternating start and end lines (1-based, inclusive),
	 * shifted by the given number of lines, joining consecutive lines.
	 */
	static List<Integer> toLineRegions(boolean[] changed, int lineShift) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < changed.length; i++) {
			if (changed[i] && (i == 0 || !changed[i - 1])) {
				result.add(i + 1 + lineShift);
			}
			if (changed[i] && (i == changed.length - 1 || !changed[i + 1])) {
				result.add(i + 1 + lineShift);
			}
		}
		return result;
	}

	/**
	 * Converts the given changed lines (0-based indexes relative to the given first line) into alternating start and
	 * end offsets (inclusive) of the changed characters, joining consecutive lines.
	 */
	List<Integer> toCharRegions(boolean[] changed, int firstLine) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < changed.length; i++) {
			if (changed[i] && (i == 0 || !changed[i - 1])) {
				result.add(startOffsets.get(firstLine + i));
			}
			if (changed[i] && (i == changed.length - 1 || !changed[i + 1])) {
				result.add(endOffsets.get(firstLine + i));
			}
		}
		return result;
	}
}
