package org.solmerio.lib.commons.assessment;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The colors of a traffic light assessment, ordered from the most to the least dominant one.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ETrafficLightColor {

	/** Red: a severe problem. */
	RED("#FF0000"),

	/** Orange: a problem. */
	ORANGE("#FFA500"),

	/** Yellow: a minor problem. */
	YELLOW("#FFFF00"),

	/** Green: no problem. */
	GREEN("#00C000"),

	/** Unknown: not assessed. */
	UNKNOWN("#C0C0C0");

	/** The color as HTML hex string of the form "#RRGGBB". */
	private final String hexValue;

	ETrafficLightColor(String hexValue) {
		this.hexValue = hexValue;
	}

	/** Returns the color as HTML hex string of the form "#RRGGBB". */
	public String getHexValue() {
		return hexValue;
	}

	/** Returns the more dominant of this and the given color, e.g. RED for RED and GREEN. */
	public ETrafficLightColor getDominantColor(ETrafficLightColor other) {
		if (other.ordinal() < ordinal()) {
			return other;
		}
		return this;
	}
}
