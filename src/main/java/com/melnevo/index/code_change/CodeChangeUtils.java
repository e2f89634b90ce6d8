package com.melnevo.index.code_change;

import java.util.ArrayList;
import java.util.List;

/** Utilities for the changed regions of files. */
public class CodeChangeUtils {

	private CodeChangeUtils() {
		// utility class
	}

	/**
	 * Returns the regions changed after the baseline, converted from character offsets in the text to 1-based line
	 * regions with both bounds inclusive.
	 */
	public static List<ChangeRegion> filterAndConvertToLineRegions(ChangeRegions changes, String text,
			long baselineTimestamp) {
		List<ChangeRegion> result = new ArrayList<>();
		for (ChangeRegion region : changes.getRegions()) {
			if (region.getTimestamp() <= baselineTimestamp) {
				continue;
			}
			int lastOffset = Math.max(region.getStart(), region.getEnd() - 1);
			result.add(new ChangeRegion(lineOf(text, region.getStart()), lineOf(text, lastOffset),
					region.getTimestamp()));
		}
		return result;
	}

	/** Returns the 1-based line of the offset. */
	private static int lineOf(String text, int offset) {
		int line = 1;
		int end = Math.min(offset, text.length());
		for (int i = 0; i < end; i++) {
			if (text.charAt(i) == '\n') {
				line++;
			}
		}
		return line;
	}
}
