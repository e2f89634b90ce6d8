package org.solmerio.lib.commons.region;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/** A set of {@link Region}s, which may overlap. */
public class RegionSet extends HashSet<Region> {

	private static final long serialVersionUID = 1L;

	/** Returns the number of distinct positions covered by the regions, counting overlapping positions once. */
	public int getPositionCount() {
		List<Region> regions = new ArrayList<>(this);
		regions.removeIf(Region::isEmpty);
		regions.sort(Comparator.comparingInt(Region::getStart));
		int count = 0;
		// the first position not yet counted
		int next = Integer.MIN_VALUE;
		for (Region region : regions) {
			int start = Math.max(region.getStart(), next);
			if (start <= region.getEnd()) {
				count += region.getEnd() - start + 1;
				next = region.getEnd() + 1;
			}
		}
		return count;
	}
}
