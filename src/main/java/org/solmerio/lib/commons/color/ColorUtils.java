package org.solmerio.lib.commons.color;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.regex.Pattern;

/** Utility methods for colors. */
public class ColorUtils {

	/** Pattern for HTML colors of the form "#AABBCC". */
	public static final Pattern HTML_COLOR_PATTERN = Pattern.compile("#[0-9a-fA-F]{6}");

	/** Returns the HTML string of the form "#RRGGBB" for the given color. */
	public static String toHtmlString(Color color) {
		return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Returns the color for an HTML color of the form "#AABBCC" or for a simple color name (as defined in {@link Color},
	 * e.g. "blue" or "lightGray", ignoring case). Returns <code>null</code> if the string is neither.
	 */
	public static Color fromString(String colorString) {
		if (HTML_COLOR_PATTERN.matcher(colorString).matches()) {
			return new Color(Integer.parseInt(colorString.substring(1), 16));
		}
		for (Field field : Color.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == Color.class
					&& field.getName().toLowerCase(Locale.ROOT).equals(colorString.toLowerCase(Locale.ROOT))) {
				try {
					return (Color) field.get(null);
				} catch (IllegalAccessException e) {
					// public fields are always accessible
					throw new IllegalStateException(e);
				}
			}
		}
		return null;
	}

	/**
	 * Blends the two colors: a weight of 1 gives the first color, a weight of 0 the second, and values in between mix
	 * them linearly.
	 */
	public static Color blend(double weight, Color color1, Color color2) {
		return new Color(blend(weight, color1.getRed(), color2.getRed()),
				blend(weight, color1.getGreen(), color2.getGreen()), blend(weight, color1.getBlue(), color2.getBlue()),
				blend(weight, color1.getAlpha(), color2.getAlpha()));
	}

	private static int blend(double weight, int value1, int value2) {
		return (int) Math.round(weight * value1 + (1 - weight) * value2);
	}
}
