/*
 * Turns test gap figures that were computed elsewhere into SVG badge bytes through BadgeCreator.
 * The inputs are a ratio plus counts of tested changes, untested changes and untested additions.
 * The format string chooses between a single gray percentage segment and an assessment badge. In
 * the assessment badge, three colored segments are sized by each count's share of the total.
 */
package com.melnevo.service.testgap.badge;

import com.melnevo.service.badge.velocity.BadgeCreator;
import com.melnevo.service.badge.velocity.BadgeData;

import java.awt.Color;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Creates badges for the test gap analysis.
 */
public class TgaBadgeCreator {

	/**
	 * Shown only after passing through StringUtils.formatAsPercentage. The counts below are used
	 * exactly as given, without validation.
	 */
	private final double ratio;
	private final int testedChurn;
	private final int untestedChange;
	private final int untestedAddition;
	private final String format;
	/**
	 * Passed alongside the title to BadgeData.appendTitle in both badge layouts.
	 */
	private final String request;

	public TgaBadgeCreator(double ratio, int testedChurn, int untestedChange, int untestedAddition, String format,
						   String request) {
		this.ratio = ratio;
		this.testedChurn = testedChurn;
		this.untestedChange = untestedChange;
		this.untestedAddition = untestedAddition;
		this.format = format;
		this.request = request;
	}

	/**
	 * Creates a test gap badge with the provided parameters on {@link TgaBadgeCreator}.
	 */
	public byte[] createBadge() {
		// Only the default gray badge uses this tooltip. The assessment branch puts the counts
		// into its segment texts instead.
		String tooltip = "-tested changes: " + testedChurn + StringUtils.LINE_SEPARATOR +
				"-untested changes: " + untestedChange + StringUtils.LINE_SEPARATOR +
				"-untested additions: " + untestedAddition + StringUtils.LINE_SEPARATOR;
		BadgeData badgeData = new BadgeData();

		// Putting the constant first tolerates a null format. Any value other than exactly
		// "assessment", including null, produces the default gray badge.
		if ("assessment".equals(format)) {
			// Only the untested states count as gaps. For example, 2 changes and 1 addition give
			// "3 Test Gaps", exactly one gives the singular "1 Test Gap", and zero gives "0 Test
			// Gaps".
			int testGaps = untestedAddition + untestedChange;
			String title = testGaps + " Test Gap";
			if (testGaps != 1) {
				title += "s";
			}
			title += " (" + StringUtils.formatAsPercentage(ratio) + ")";
			badgeData.appendTitle(title, request);

			return retrieveAssessmentTgaBadge(badgeData);
		}

		badgeData.appendTitle("Test Gap", request);
		badgeData.appendSegment(StringUtils.formatAsPercentage(ratio), tooltip, ColorUtils.toHtmlString(Color.GRAY));
		return StringUtils.stringToBytes(BadgeCreator.createBadge(badgeData));
	}

	/**
	 * Retrieve a test gap badge which takes the assessment of the churn into account.
	 */
	private byte[] retrieveAssessmentTgaBadge(BadgeData badgeData) {
		CounterSet<String> colorCounter = new CounterSet<>();
		colorCounter.inc(ETrafficLightColor.GREEN.name(), testedChurn);
		colorCounter.inc(ETrafficLightColor.ORANGE.name(), untestedChange);
		colorCounter.inc(ETrafficLightColor.RED.name(), untestedAddition);

		// The notice segment is added instead of the three colored segments.
		if (colorCounter.getTotal() == 0) {
			badgeData.appendSegment("No files known to Melnevo affected", "BLACK");
			return StringUtils.stringToBytes(BadgeCreator.createBadge(badgeData));
		}

		appendColoredBadgeSegment(badgeData, ETrafficLightColor.GREEN.name(), "tested changes: ", colorCounter);
		appendColoredBadgeSegment(badgeData, ETrafficLightColor.ORANGE.name(), "untested changes: ", colorCounter);
		appendColoredBadgeSegment(badgeData, ETrafficLightColor.RED.name(), "untested additions: ", colorCounter);

		return StringUtils.stringToBytes(BadgeCreator.createBadge(badgeData));
	}

	private static void appendColoredBadgeSegment(BadgeData badgeData, String color, String textPrefix,
												  CounterSet<String> colorCounter) {
		// Each segment's width is its color's share of all counted churn. For example, 3 tested, 1
		// untested change and 0 additions give widths 0.75, 0.25 and 0.0. The total is never zero
		// here, because the zero case returned earlier.
		int colorCount = colorCounter.getValue(color);
		badgeData.appendSegmentWithCustomWidth((double) colorCount / colorCounter.getTotal(), textPrefix + colorCount,
				color);
	}
}
