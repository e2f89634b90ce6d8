package org.solmerio.lib.commons.diff;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares a region of lines of the left text with a region of lines of the right text (e.g. the two instances of a
 * clone) line by line. Changed lines are reported with their lines in the whole texts.
 */
public class RegionDiffer {

	/** Pattern of the regions: "leftStart-leftEnd:rightStart-rightEnd" with 1-based, inclusive lines. */
	private static final Pattern REGION_PATTERN = Pattern.compile("(\\d+)-(\\d+):(\\d+)-(\\d+)");

	/** The first line of the left region (1-based). */
	private final int leftStart;

	/** The last line of the left region (1-based, inclusive). */
	private final int leftEnd;

	/** The first line of the right region (1-based). */
	private final int rightStart;

	/** The last line of the right region (1-based, inclusive). */
	private final int rightEnd;

	/**
	 * Constructor.
	 *
	 * @param regions
	 *            the regions as "leftStart-leftEnd:rightStart-rightEnd", e.g. "45-67:22-43", with 1-based, inclusive
	 *            lines
	 * @throws IllegalArgumentException
	 *             if the regions don't have this form
	 */
	public RegionDiffer(String regions) {
		Matcher matcher = REGION_PATTERN.matcher(regions.trim());
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Invalid region " + regions
					+ ", expected the form 'leftStart-leftEnd:rightStart-rightEnd', e.g. '45-67:22-43'");
		}
		leftStart = Integer.parseInt(matcher.group(1));
		leftEnd = Integer.parseInt(matcher.group(2));
		rightStart = Integer.parseInt(matcher.group(3));
		rightEnd = Integer.parseInt(matcher.group(4));
	}

	/** Compares the regions of the two texts. Regions reaching beyond a text are cut at its end. */
	public DiffDescription performDiff(String leftText, String rightText) {
		TextLines left = new TextLines(leftText);
		TextLines right = new TextLines(rightText);
		int leftFirst = clamp(leftStart - 1, left);
		int rightFirst = clamp(rightStart - 1, right);
		return new LineBasedDiffer(false).diffLines("Region", left, leftFirst,
				Math.max(leftFirst, clamp(leftEnd, left)), right, rightFirst,
				Math.max(rightFirst, clamp(rightEnd, right)));
	}

	private static int clamp(int line, TextLines text) {
		return Math.max(0, Math.min(line, text.lines.size()));
	}
}
