package org.solmerio.engine.service.badge;

import jakarta.ws.rs.InternalServerErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Base class of the creators of SVG badges for values of the given type. A badge is made from an SVG template lying
 * beside this class, whose placeholders <code>${name}</code> are replaced by values. The static methods create the
 * badges that stand in for a badge when a request fails.
 */
public abstract class BadgeCreatorBase<T> {

	/** Matches the placeholders left in a template after the replacements. */
	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{[a-zA-Z_]+\\}");

	/** The height of a badge. */
	private static final int BADGE_HEIGHT = 20;

	/** The space between the edge of a part of a badge and its text. */
	private static final int TEXT_MARGIN = 6;

	/** The color of the label part of a badge. */
	private static final String LABEL_COLOR = "#555";

	/** The color of the message part of an error badge. */
	private static final String ERROR_COLOR = "#e05d44";

	/** Creates the badge as SVG. */
	public abstract String createBadge() throws InternalServerErrorException;

	/** Returns the SVG template with the given name, which lies beside this class. */
	protected static String getSvgTemplate(String templateName) throws InternalServerErrorException {
		try (InputStream stream = BadgeCreatorBase.class.getResourceAsStream(templateName)) {
			if (stream == null) {
				throw new InternalServerErrorException("Badge template " + templateName + " not found.");
			}
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new InternalServerErrorException("Could not read badge template " + templateName, e);
		}
	}

	/**
	 * Creates a badge from the template with the given name, replacing each placeholder <code>${name}</code> by the
	 * value given for the name. Placeholders without a value are dropped.
	 */
	protected static String createBadge(String templateName, Map<String, String> replacements)
			throws InternalServerErrorException {
		String badge = getSvgTemplate(templateName);
		for (Map.Entry<String, String> replacement : replacements.entrySet()) {
			badge = badge.replace("${" + replacement.getKey() + "}", SvgUtils.escapeXml(replacement.getValue()));
		}
		return PLACEHOLDER_PATTERN.matcher(badge).replaceAll("");
	}

	/** Returns the approximate width in pixels of the text in the badge font. */
	protected static int computeTextWidth(String text) {
		return SvgUtils.computeTextWidth(text);
	}

	/** Returns the path data of a rectangle of badge height starting at x with the given width. */
	protected static String svgRectanglePath(int x, int width) {
		return "M" + x + " 0h" + width + "v" + BADGE_HEIGHT + "H" + x + "z";
	}

	/** Creates the badge shown when a badge is requested without being logged in. */
	public static byte[] createUnauthorizedBadge() {
		return createErrorBadge("unauthorized: please log in");
	}

	/** Creates the badge shown when the user may not see the badge's data. */
	public static byte[] createInsufficientRightsBadge() {
		return createErrorBadge("insufficient rights");
	}

	/** Creates a badge showing the message of an error. */
	public static byte[] createErrorBadgeWithMessage(String message) {
		if (message == null || message.isBlank()) {
			message = "unknown error";
		}
		return createErrorBadge(message);
	}

	/** Creates a badge labeled "error" with the given message, as UTF-8 bytes of the SVG. */
	private static byte[] createErrorBadge(String message) {
		String label = "error";
		int labelWidth = SvgUtils.computeTextWidth(label) + 2 * TEXT_MARGIN;
		int messageWidth = SvgUtils.computeTextWidth(message) + 2 * TEXT_MARGIN;
		int width = labelWidth + messageWidth;
		String escapedMessage = SvgUtils.escapeXml(message);
		String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width + "\" height=\"" + BADGE_HEIGHT
				+ "\" role=\"img\" aria-label=\"" + label + ": " + escapedMessage + "\">" //
				+ "<title>" + label + ": " + escapedMessage + "</title>" //
				+ "<path fill=\"" + LABEL_COLOR + "\" d=\"" + svgRectanglePath(0, labelWidth) + "\"/>" //
				+ "<path fill=\"" + ERROR_COLOR + "\" d=\"" + svgRectanglePath(labelWidth, messageWidth) + "\"/>" //
				+ "<g fill=\"#fff\" font-family=\"Verdana,DejaVu Sans,sans-serif\" font-size=\"11\">" //
				+ "<text x=\"" + TEXT_MARGIN + "\" y=\"14\">" + label + "</text>" //
				+ "<text x=\"" + (labelWidth + TEXT_MARGIN) + "\" y=\"14\">" + escapedMessage + "</text>" //
				+ "</g></svg>";
		return svg.getBytes(StandardCharsets.UTF_8);
	}
}
