package org.solmerio.engine.index.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.shared.IndexFinding;

/** Helpers for {@link IndexFinding}s. */
public class IndexFindingUtils {

	/**
	 * Moves the locations of the findings (and their siblings in the same
	 * element) to the adjusted text of the element. Findings whose location has
	 * no counterpart there are dropped, as are such sibling locations.
	 */
	public static <T extends IndexFinding> List<T> adjustFindingLocations(LocationAdjuster adjuster,
			Collection<T> findings) {
		List<T> result = new ArrayList<>();
		for (T finding : findings) {
			String uniformPath = finding.getLocation().getUniformPath();
			ElementLocation location = adjuster.adjustLocation(finding.getLocation());
			if (location == null) {
				continue;
			}
			finding.setLocation(location);
			List<ElementLocation> siblings = finding.getSiblingLocations();
			List<ElementLocation> adjustedSiblings = new ArrayList<>();
			for (ElementLocation sibling : siblings) {
				ElementLocation adjustedSibling = sibling;
				if (sibling.getUniformPath().equals(uniformPath)) {
					adjustedSibling = adjuster.adjustLocation(sibling);
				}
				if (adjustedSibling != null) {
					adjustedSiblings.add(adjustedSibling);
				}
			}
			siblings.clear();
			siblings.addAll(adjustedSiblings);
			result.add(finding);
		}
		return result;
	}
}
