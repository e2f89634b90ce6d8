package com.melnevo.service.badge.velocity;

import org.solmerio.engine.service.badge.SvgUtils;

/**
 * A segment of the badge data. Represents a rectangular part of the badge. Each segment has its own color, size, text
 * and tooltip.
 */
public class Segment {

	/** The text showed in the segment. */
	private final String text;

	/** The tooltip that is shown on hovering over the segment. */
	private final String tooltip;

	/** The color with which the segment is filled. */
	private final String color;

	/** The x-coordinate from which the segment starts. */
	private final double segmentStart;

	/** The width of the segment. */
	private final double segmentWidth;

	/** The space that should be kept between the edge of the segment and the text. */
	private final static double MARGIN = 5;

	/**
	 * Segment with a custom segment width and no text.
	 * 
	 * @param tooltip
	 *            The tooltip shown on hovering over the segment.
	 * @param color
	 *            The color of the segment.
	 * @param segmentStart
	 *            The x-coordinate from which the segment starts.
	 * @param segmentWidth
	 *            The width the segment should have.
	 */
	public Segment(String tooltip, String color, double segmentStart, double segmentWidth) {
		// A segment without text, whose width is taken as given instead of being derived from
		// text.
		this.text = "";
		this.color = color;
		this.tooltip = tooltip;
		this.segmentStart = segmentStart;
		this.segmentWidth = segmentWidth;
	}

	/**
	 * @param text
	 *            The text of the segment.
	 * @param tooltip
	 *            The tooltip shown on hovering over the segment.
	 * @param color
	 *            The color of the segment.
	 * @param segmentStart
	 *            The x-coordinate from which the segment starts.
	 */
	public Segment(String text, String tooltip, String color, double segmentStart) {
		this.text = text;
		this.color = color;
		this.tooltip = tooltip;
		this.segmentStart = segmentStart;
		// The width is the measured text width plus the margin on both sides. For example, a text
		// measuring 40 gives 40 + 2 * 5 = 50.
		this.segmentWidth = SvgUtils.computeTextWidth(text) + (2 * getMargin());
	}

	/**
	 * @return The text in the segment.
	 */
	public String getText() {
		return text;
	}

	/**
	 * @return The tooltip for the segment.
	 */
	public String getTooltip() {
		return tooltip;
	}

	/**
	 * @return The starting x-coordinate of the segment.
	 */
	public double getSegmentStart() {
		return segmentStart;
	}

	/**
	 * @return The width of the segment.
	 */
	public double getSegmentWidth() {
		return segmentWidth;
	}

	/**
	 * @return The color of the segment.
	 */
	public String getColor() {
		return color;
	}


	/**
	 * @return The margin to be given to the text within the segment.
	 */
	public static double getMargin() {
		// Static, so every segment uses the same margin of 5 and the template can read it without
		// an instance.
		return MARGIN;
	}
}
