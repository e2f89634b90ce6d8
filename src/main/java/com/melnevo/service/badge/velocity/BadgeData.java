package com.melnevo.service.badge.velocity;

import java.util.ArrayList;
import java.util.List;

/** Collects the data needed to create a badge */
public class BadgeData {
	/** The various segments that make up the badge */
	private final List<Segment> segments = new ArrayList<>();

	/**
	 * Appends the given text in a default segment.
	 */
	public void appendTitle(String text, String tooltip) {
		// Each new segment starts where the previous ones end, because its start is the summed
		// width of every segment appended so far.
		segments.add(new Segment(text, tooltip, "#555", getFullWidth()));
	}

	/**
	 * Appends the segment of the given text.
	 */
	public void appendSegment(String text, String tooltip, String color) {
		segments.add(new Segment(text, tooltip, color, getFullWidth()));
	}

	/**
	 * Appends a segment of the given width percentage.
	 */
	public void appendSegmentWithCustomWidth(double segmentWidth, String tooltip, String color) {
		// Zero or negative widths add no segment. The width is a fraction scaled by 100, so 0.25
		// becomes a 25-unit wide segment.
		if (segmentWidth > 0.0) {
			segments.add(new Segment(tooltip, color, getFullWidth(), segmentWidth * 100));
		}
	}

	/**
	 * Appends the segment with the given text.
	 */
	public void appendSegment(String text, String color) {
		segments.add(new Segment(text, "", color, getFullWidth()));
	}

	/**
	 * @return the segments.
	 */
	public List<Segment> getSegments() {
		return segments;
	}

	/**
	 * @return the full width of the badge.
	 */
	public double getFullWidth() {
		// Recomputed on every call by summing all segment widths, so it always reflects segments
		// appended later.
		return segments.stream().mapToDouble(Segment::getSegmentWidth)
				.sum();
	}
}
