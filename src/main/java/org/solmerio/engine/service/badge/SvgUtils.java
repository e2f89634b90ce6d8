package org.solmerio.engine.service.badge;

/** Helpers for writing SVG badges. */
public class SvgUtils {

	/** The characters that are drawn narrow in the badge font. */
	private static final String NARROW_CHARACTERS = "iljtfrI!|.,:;'`()[]{}";

	/** The characters that are drawn wide in the badge font. */
	private static final String WIDE_CHARACTERS = "mwMW%@";

	/**
	 * Returns the approximate width in pixels of the text drawn in the badge font (11px sans-serif), e.g. 7 for
	 * each digit.
	 */
	public static int computeTextWidth(String text) {
		if (text == null) {
			return 0;
		}
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char character = text.charAt(i);
			if (character == ' ') {
				width += 4;
			} else if (NARROW_CHARACTERS.indexOf(character) >= 0) {
				width += 4;
			} else if (WIDE_CHARACTERS.indexOf(character) >= 0) {
				width += 11;
			} else if (Character.isUpperCase(character)) {
				width += 8;
			} else {
				width += 7;
			}
		}
		return width;
	}

	/** Escapes the characters of the text that have a meaning in XML. */
	public static String escapeXml(String text) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char character = text.charAt(i);
			switch (character) {
			case '<' -> builder.append("&lt;");
			case '>' -> builder.append("&gt;");
			case '&' -> builder.append("&amp;");
			case '"' -> builder.append("&quot;");
			case '\'' -> builder.append("&apos;");
			default -> builder.append(character);
			}
		}
		return builder.toString();
	}
}
