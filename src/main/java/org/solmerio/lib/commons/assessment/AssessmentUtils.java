package org.solmerio.lib.commons.assessment;

import java.awt.Color;

import org.solmerio.lib.commons.color.ColorUtils;

/** Utility methods for assessments. */
public class AssessmentUtils {

	/** Returns the AWT color for the given traffic light color. */
	public static Color getColor(ETrafficLightColor color) {
		return getColor(color, false);
	}

	/**
	 * Returns the AWT color for the given traffic light color. If <code>light</code> is set, a lighter shade (halfway
	 * to white) is returned, e.g. for backgrounds.
	 */
	public static Color getColor(ETrafficLightColor color, boolean light) {
		Color result = Color.decode(color.getHexValue());
		if (light) {
			return ColorUtils.blend(.5, result, Color.WHITE);
		}
		return result;
	}
}
