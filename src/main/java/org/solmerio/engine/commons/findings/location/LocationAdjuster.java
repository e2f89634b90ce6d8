package org.solmerio.engine.commons.findings.location;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.IntStream;

import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.Region;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Maps locations in an original text to the corresponding locations in an adjusted version of it, e.g. its pretty
 * printed form or a later edit. The two texts are aligned on their non-whitespace characters: characters of a common
 * prefix and suffix are matched directly, the changed part in between via a longest common subsequence. Whitespace and
 * characters without a counterpart map nowhere.
 */
public class LocationAdjuster {

	/** Above this product of changed characters in both texts, the changed part is left unmatched. */
	private static final long MAX_ALIGNMENT_CELLS = 10_000_000L;

	/** The original text. */
	private final String originalText;

	/** Line information of the original text. */
	private final LineOffsetConverter originalLines;

	/** Line information of the adjusted text. */
	private final LineOffsetConverter adjustedLines;

	/** For each offset of the original text the offset in the adjusted text, or -1 if it has none. */
	private final int[] offsetMap;

	/** Constructor. */
	public LocationAdjuster(String originalText, String adjustedText) {
		this.originalText = originalText;
		originalLines = new LineOffsetConverter(originalText);
		adjustedLines = new LineOffsetConverter(adjustedText);
		offsetMap = new int[originalText.length()];
		Arrays.fill(offsetMap, -1);
		align(nonWhitespaceOffsets(originalText), originalText, nonWhitespaceOffsets(adjustedText), adjustedText);
	}

	/** Returns the offsets of all non-whitespace characters of the text. */
	private static int[] nonWhitespaceOffsets(String text) {
		return IntStream.range(0, text.length())
				.filter(offset -> !Character.isWhitespace(text.charAt(offset))).toArray();
	}

	/** Fills the offset map by aligning the given non-whitespace characters. */
	private void align(int[] original, String originalText, int[] adjusted, String adjustedText) {
		int prefix = 0;
		while (prefix < original.length && prefix < adjusted.length
				&& originalText.charAt(original[prefix]) == adjustedText.charAt(adjusted[prefix])) {
			offsetMap[original[prefix]] = adjusted[prefix];
			prefix++;
		}
		int suffix = 0;
		while (suffix < original.length - prefix && suffix < adjusted.length - prefix && originalText
				.charAt(original[original.length - 1 - suffix]) == adjustedText.charAt(adjusted[adjusted.length - 1 - suffix])) {
			offsetMap[original[original.length - 1 - suffix]] = adjusted[adjusted.length - 1 - suffix];
			suffix++;
		}
		int originalCount = original.length - prefix - suffix;
		int adjustedCount = adjusted.length - prefix - suffix;
		if (originalCount == 0 || adjustedCount == 0 || (long) originalCount * adjustedCount > MAX_ALIGNMENT_CELLS) {
			return;
		}

		// lengths of the longest common subsequences of the suffixes of the changed parts
		int[][] lengths = new int[originalCount + 1][adjustedCount + 1];
		for (int i = originalCount - 1; i >= 0; i--) {
			for (int j = adjustedCount - 1; j >= 0; j--) {
				if (originalText.charAt(original[prefix + i]) == adjustedText.charAt(adjusted[prefix + j])) {
					lengths[i][j] = lengths[i + 1][j + 1] + 1;
				} else {
					lengths[i][j] = Math.max(lengths[i + 1][j], lengths[i][j + 1]);
				}
			}
		}
		int i = 0;
		int j = 0;
		while (i < originalCount && j < adjustedCount) {
			if (originalText.charAt(original[prefix + i]) == adjustedText.charAt(adjusted[prefix + j])) {
				offsetMap[original[prefix + i]] = adjusted[prefix + j];
				i++;
				j++;
			} else if (lengths[i + 1][j] >= lengths[i][j + 1]) {
				i++;
			} else {
				j++;
			}
		}
	}

	/** Returns the number of lines of the original text. */
	public int getOriginalLineCount() {
		return originalLines.getLineCount();
	}

	/**
	 * Maps the region between the given offsets of the original text (both inclusive) to the adjusted text. The
	 * result spans from the first to the last character of the region that has a counterpart; it is
	 * <code>null</code> if no character has one.
	 */
	public Region getAdjustedRegion(int startOffset, int endOffset) {
		int start = -1;
		int end = -1;
		for (int offset = Math.max(0, startOffset); offset <= endOffset && offset < offsetMap.length; offset++) {
			if (offsetMap[offset] >= 0) {
				if (start < 0) {
					start = offsetMap[offset];
				}
				end = offsetMap[offset];
			}
		}
		if (start < 0) {
			return null;
		}
		return new Region(start, end);
	}

	/**
	 * Maps a (1-based) line of the original text to the lines of the adjusted text that hold its content. Returns
	 * <code>null</code> if the line has no counterpart; a line that does not exist in the original text is also
	 * added to the invalid lines.
	 */
	public LineBasedRegion adjustLine(int line, Set<Integer> invalidLines) {
		if (line < 1 || line > getOriginalLineCount()) {
			invalidLines.add(line);
			return null;
		}
		int startOffset = originalLines.getOffset(line);
		int endOffset = originalText.length() - 1;
		if (line < getOriginalLineCount()) {
			endOffset = originalLines.getOffset(line + 1) - 1;
		}
		Region region = getAdjustedRegion(startOffset, endOffset);
		if (region == null) {
			return null;
		}
		return new LineBasedRegion(adjustedLines.getLine(region.getStart()), adjustedLines.getLine(region.getEnd()));
	}

	/**
	 * Maps the location to the adjusted text. Text region locations are moved, others returned unchanged. Returns
	 * <code>null</code> if the region has no counterpart in the adjusted text.
	 */
	public ElementLocation adjustLocation(ElementLocation location) {
		if (!(location instanceof TextRegionLocation textLocation)) {
			return location;
		}
		if (textLocation.getRawStartOffset() < 0 || textLocation.getRawEndOffset() < 0) {
			Set<Integer> invalidLines = new HashSet<>();
			LineBasedRegion startLines = adjustLine(textLocation.getRawStartLine(), invalidLines);
			LineBasedRegion endLines = adjustLine(textLocation.getRawEndLine(), invalidLines);
			if (startLines == null || endLines == null) {
				return null;
			}
			return new TextRegionLocation(location.getUniformPath(), -1, -1, startLines.getStart(), endLines.getEnd());
		}
		Region region = getAdjustedRegion(textLocation.getRawStartOffset(), textLocation.getRawEndOffset() - 1);
		if (region == null) {
			return null;
		}
		return new TextRegionLocation(location.getUniformPath(), region.getStart(), region.getEnd() + 1,
				adjustedLines.getLine(region.getStart()), adjustedLines.getLine(region.getEnd()));
	}
}
