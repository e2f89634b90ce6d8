package com.melnevo.service.badge.velocity;

import java.util.Map;

import org.solmerio.engine.service.util.VelocityEngineUtils;

/** Turns our data segments into a svg badge. Uses the velocity template engine. */
public class BadgeCreator {
	private static final String SEGMENTED_BADGE_TEMPLATE_PATH =
			"com/melnevo/service/badge/velocity/segmented-badge-template.vm";
	private static final String TEMPLATE_SEGMENTS_IDENTIFIER = "segments";
	private static final String TEMPLATE_FULL_WIDTH_IDENTIFIER = "fullWidth";

	/**
	 * Creates the badge from the given data with a segmented layout.
	 */
	public static String createBadge(BadgeData segments) {
		// The map keys must match the variable names used in the template. The full width is
		// summed over all segments at the time of the call.
		return VelocityEngineUtils.renderTemplate(SEGMENTED_BADGE_TEMPLATE_PATH,
				Map.of(TEMPLATE_SEGMENTS_IDENTIFIER, segments.getSegments(),
						TEMPLATE_FULL_WIDTH_IDENTIFIER, segments.getFullWidth()));
	}

}
