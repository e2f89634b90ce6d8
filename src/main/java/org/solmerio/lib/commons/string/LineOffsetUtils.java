package org.solmerio.lib.commons.string;

import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Helpers to convert between offsets and lines.
 */
public final class LineOffsetUtils {

	private LineOffsetUtils() {
		// static helpers only
	}

	/** Returns the lines that hold the start and end offset of the region. */
	public static LineBasedRegion convertToLineRegion(OffsetBasedRegion region, LineOffsetConverter converter) {
		return new LineBasedRegion(converter.getLine(region.getStart()), converter.getLine(region.getEnd()));
	}
}
