package com.melnevo.index.code_change;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The changed regions of a file (character offsets), each with the time of its last change. */
public class ChangeRegions implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<ChangeRegion> regions;

	/** Constructor. */
	public ChangeRegions(List<ChangeRegion> regions) {
		this.regions = new ArrayList<>(regions);
	}

	/** Returns the regions. */
	public List<ChangeRegion> getRegions() {
		return regions;
	}

	/** Whether a region changed after the baseline overlaps the offsets (end exclusive). */
	public boolean isChangedAfter(int startOffset, int endOffset, long baselineTimestamp) {
		for (ChangeRegion region : regions) {
			if (region.getTimestamp() > baselineTimestamp && region.getStart() < endOffset
					&& startOffset < region.getEnd()) {
				return true;
			}
		}
		return false;
	}

	/** Whether any region changed after the baseline. */
	public boolean isChangedAfter(long baselineTimestamp) {
		return regions.stream().anyMatch(region -> region.getTimestamp() > baselineTimestamp);
	}
}
