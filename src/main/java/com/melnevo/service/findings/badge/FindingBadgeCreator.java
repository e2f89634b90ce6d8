package com.melnevo.service.findings.badge;

import jakarta.ws.rs.InternalServerErrorException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.service.badge.BadgeCreatorBase;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates a finding badge.
 */
public class FindingBadgeCreator extends BadgeCreatorBase<FindingDelta> {
	private static final String FINDING_BADGE_TEMPLATE_NAME = "finding-badge-template.svg";
	private static final String GRAY_BADGE_TEMPLATE_NAME = "gray-single-value-badge-template.svg";
	private static final int INNER_MARGIN = 4;
	private static final int OUTER_MARGIN = 10;
	private static final int ICON_WIDTH = 15;
	/**
	 * Added only to the icon and text x of the first segment, not to its rectangle path.
	 */
	private static final int FIRST_FINDING_VALUE_SEGMENT_OFFSET = 57;

	private final int addedFindings;
	private final int inChangedCodeFindings;
	private final int removedFindings;
	private final boolean showZeroFindings;

	/** Constructor. */
	public FindingBadgeCreator(int addedFindings, int inChangedCodeFindings, int removedFindings,
			boolean showZeroFindings) {
		this.addedFindings = addedFindings;
		this.inChangedCodeFindings = inChangedCodeFindings;
		this.removedFindings = removedFindings;
		this.showZeroFindings = showZeroFindings;
	}

	public FindingBadgeCreator(FindingDelta findingDelta, boolean showZeroFindings) {
		this(findingDelta.getNumberOfAddedFindings(), findingDelta.getNumberOfFindingsInChangedCode(),
				findingDelta.getNumberOfRemovedFindings(), showZeroFindings);
	}

	@Override
	public String createBadge() throws InternalServerErrorException {
		// Only when zero counts are hidden and all three are zero is the gray template returned,
		// with no replacements.
		if (areNoFindingsToDisplay()) {
			return getSvgTemplate(GRAY_BADGE_TEMPLATE_NAME);
		}
		return createBadge(FINDING_BADGE_TEMPLATE_NAME, getFindingsBadgeValueMap());
	}

	/**
	 * Maps SVG placeholder names to the values that are inserted into the finding badge template.
	 */
	private Map<String, String> getFindingsBadgeValueMap() {
		Map<String, String> replacements = new HashMap<>();

		putPlaceholderFindingsValue(replacements, ESvgTemplatePlaceholder.ADDED_FINDINGS, addedFindings);
		putPlaceholderFindingsValue(replacements, ESvgTemplatePlaceholder.UNMODIFIED_FINDINGS, inChangedCodeFindings);
		putPlaceholderFindingsValue(replacements, ESvgTemplatePlaceholder.REMOVED_FINDINGS, removedFindings);

		PairList<String, Integer> badgePartitionValues = PairList.zip(
				Arrays.asList("SVG_ADDED_", "SVG_UNMODIFIED_", "SVG_REMOVED_"),
				Arrays.asList(addedFindings, inChangedCodeFindings, removedFindings));

		// Hidden segments get width and x set to "0" so they collapse in the template. They are
		// then removed from the list, so the next non-zero segment becomes the first one in the
		// layout.
		if (!showZeroFindings) {
			badgePartitionValues.stream().filter(pair -> pair.getSecond() == 0).map(ImmutablePair::getFirst).forEach(
					segmentPrefix -> {
						// The name is built from prefix and suffix, e.g. "SVG_ADDED_" +
						// "ICON_WIDTH"; renaming an enum constant makes valueOf throw
						// IllegalArgumentException.
						ESvgTemplatePlaceholder.valueOf(segmentPrefix + "ICON_WIDTH").insertInto(replacements, "0");
						ESvgTemplatePlaceholder.valueOf(segmentPrefix + "ICON_X").insertInto(replacements, "0");
						ESvgTemplatePlaceholder.valueOf(segmentPrefix + "TEXT_X").insertInto(replacements, "0");
					});

			badgePartitionValues = badgePartitionValues.stream().filter(pair -> pair.getSecond() != 0)
					.collect(PairList.toPairList());
		}

		// Initial x position of the first finding segment
		int imageWidth = 60;

		// Calculate rect widths and paths for each finding type
		for (int i = 0; i < badgePartitionValues.size(); i++) {
			boolean isFirstSegment = i == 0;
			boolean isLastSegment = (i == badgePartitionValues.size() - 1);

			String formattedValue = StringUtils.format(badgePartitionValues.getSecond(i));
			int textWidth = computeTextWidth(formattedValue);

			String placeholderPrefix = badgePartitionValues.getFirst(i);
			// Each segment starts at the x where the previous one ended, and its width is added to
			// the total.
			imageWidth += formatBadgeSegment(imageWidth, isFirstSegment, isLastSegment, textWidth, placeholderPrefix,
					replacements);
		}

		// The total width is 60 plus the sum of all segment widths.
		ESvgTemplatePlaceholder.SVG_RECT_WIDTH.insertInto(replacements, String.valueOf(imageWidth));

		return replacements;
	}

	private void putPlaceholderFindingsValue(Map<String, String> replacements, ESvgTemplatePlaceholder placeholder,
											 int numberOfFindings) {
		// A zero count is left out of the map unless zero findings are shown.
		if (numberOfFindings > 0 || showZeroFindings) {
			placeholder.insertInto(replacements, StringUtils.format(numberOfFindings));
		}
	}

	/**
	 * Returns the segment's rectangle width. With text width w it is 33 + w for the first or last
	 * segment of several, 27 + w for a middle one, and 39 + w for a single segment.
	 */
	private static int formatBadgeSegment(int xPosition, boolean isFirstSegment, boolean isLastSegment, int textWidth,
			String placeholderPrefix, Map<String, String> replacements) {
		// Insert icon width
		ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "ICON_WIDTH").insertInto(replacements,
				String.valueOf(ICON_WIDTH));

		// Update icon X position
		int iconXPosition = xPosition + INNER_MARGIN;
		// The first icon ignores xPosition; its x is 10 + 57 = 67.
		if (isFirstSegment) {
			iconXPosition = OUTER_MARGIN;
		}
		ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "ICON_X")
				.insertInto(replacements, String.valueOf(iconXPosition + (isFirstSegment ? FIRST_FINDING_VALUE_SEGMENT_OFFSET : 0)));

		// Calculate total rect width
		int rectangleWidth = ICON_WIDTH + INNER_MARGIN + textWidth;

		if (isFirstSegment) {
			rectangleWidth += OUTER_MARGIN;
		} else {
			rectangleWidth += INNER_MARGIN;
		}

		if (isLastSegment) {
			rectangleWidth += OUTER_MARGIN;
		} else {
			rectangleWidth += INNER_MARGIN;
		}

		// Update rectangle path
		ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "RECT_PATH_D").insertInto(replacements,
				svgRectanglePath(xPosition, rectangleWidth));

		// Update text X position
		int textXPosition = iconXPosition + ICON_WIDTH + INNER_MARGIN;
		// The text follows the icon: for the first segment 10 + 15 + 4 + 57 = 86.
		ESvgTemplatePlaceholder.valueOf(placeholderPrefix + "TEXT_X").insertInto(replacements,
				String.valueOf(textXPosition + (isFirstSegment ? FIRST_FINDING_VALUE_SEGMENT_OFFSET : 0)));

		return rectangleWidth;
	}

	/**
	 * Never true while showZeroFindings is set.
	 */
	private boolean areNoFindingsToDisplay() {
		return !showZeroFindings && addedFindings == 0 && inChangedCodeFindings == 0 && removedFindings == 0;
	}

	/** Placeholders which are used inside the SVG badge templates. */
	enum ESvgTemplatePlaceholder {
		/** Placeholder for the number of added findings */
		ADDED_FINDINGS("added_findings"),

		/** Placeholder for the number of unmodified findings */
		UNMODIFIED_FINDINGS("unmodified_findings"),

		/** Placeholder for the number of removed findings */
		REMOVED_FINDINGS("removed_findings"),

		/** Placeholder for the width of the complete svg rectangle */
		SVG_RECT_WIDTH("rect_width"),

		/** Placeholder for the path data of the added findings svg rectangle */
		SVG_ADDED_RECT_PATH_D("added_rect_path_d"),

		/** Placeholder for the path data of the unmodified findings svg rectangle */
		SVG_UNMODIFIED_RECT_PATH_D("unmodified_rect_path_d"),

		/** Placeholder for the path data of the removed findings svg rectangle */
		SVG_REMOVED_RECT_PATH_D("removed_rect_path_d"),

		/** Placeholder for the x-position of the added findings icon */
		SVG_ADDED_ICON_X("added_icon_x"),

		/** Placeholder for the width of the added finding icon */
		SVG_ADDED_ICON_WIDTH("added_icon_width"),

		/** Placeholder for the x-position of the added findings text */
		SVG_ADDED_TEXT_X("added_text_x"),

		/** Placeholder for the x-position of the unmodified findings icon */
		SVG_UNMODIFIED_ICON_X("unmodified_icon_x"),

		/** Placeholder for the width of the unmodified finding icon */
		SVG_UNMODIFIED_ICON_WIDTH("unmodified_icon_width"),

		/** Placeholder for the x-position of the unmodified findings text */
		SVG_UNMODIFIED_TEXT_X("unmodified_text_x"),

		/** Placeholder for the x-position of the removed findings icon */
		SVG_REMOVED_ICON_X("removed_icon_x"),

		/** Placeholder for the width of the removed finding icon */
		SVG_REMOVED_ICON_WIDTH("removed_icon_width"),

		/** Placeholder for the x-position of the removed findings text */
		SVG_REMOVED_TEXT_X("removed_text_x"),

		/** Placeholder for the x-position of the gray single value badge text */
		SVG_GRAY_BADGE_TEXT_X("gray_badge_text_x"),

		/** Placeholder for the text of the gray single value badge */
		SVG_GRAY_BADGE_TEXT("gray_badge_text"),

		/** Placeholder for the path data of the gray single value badge */
		SVG_GRAY_BADGE_PATH_D("gray_badge_path_d");

		private final String svgPlaceholderName;

		ESvgTemplatePlaceholder(String svgPlaceholderName) {
			this.svgPlaceholderName = svgPlaceholderName;
		}

		/** Inserts the given value into the replacements with this svgPlaceholderName. */
		public void insertInto(Map<String, String> replacements, String value) {
			// A later insert for the same placeholder overwrites the earlier value.
			replacements.put(svgPlaceholderName, value);
		}
	}
}
