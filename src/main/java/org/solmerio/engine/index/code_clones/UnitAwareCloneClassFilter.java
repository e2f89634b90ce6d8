package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.code_clones.constraint.ICloneClassConstraint;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.core.Unit;
import org.solmerio.engine.index.code_clones.normalization.FastUnifiedNormalization;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Filters clone classes by their clones' length and by constraints that look
 * at the normalized units of the elements.
 */
public class UnitAwareCloneClassFilter {

	/** The minimal clone length in units. */
	private final int minCloneLength;

	/** The constraints every reported class must meet. */
	private final List<ICloneClassConstraint> constraints;

	/** Constructor. */
	public UnitAwareCloneClassFilter(int minCloneLength, List<ICloneClassConstraint> constraints) {
		this.minCloneLength = minCloneLength;
		this.constraints = constraints;
	}

	/**
	 * Returns the clone classes with at least two clones of the minimal length
	 * that meet all constraints. Clones whose element is not in the given map are
	 * dropped first.
	 */
	public List<CloneClass> filterCloneClasses(Collection<CloneClass> cloneClasses,
			Map<String, TokenElementInfo> uniformPathToElement) {
		Map<String, List<Unit>> uniformPathToUnits = new HashMap<>();
		List<CloneClass> result = new ArrayList<>();
		for (CloneClass cloneClass : cloneClasses) {
			for (Clone clone : new ArrayList<>(cloneClass.getClones())) {
				if (!uniformPathToElement.containsKey(clone.getUniformPath())
						|| clone.getLengthInUnits() < minCloneLength) {
					cloneClass.remove(clone);
				}
			}
			if (cloneClass.size() < 2) {
				continue;
			}
			for (Clone clone : cloneClass.getClones()) {
				uniformPathToUnits.computeIfAbsent(clone.getUniformPath(), path -> FastUnifiedNormalization
						.getNormalizedUnits(uniformPathToElement.get(path)));
			}
			if (constraints.stream().allMatch(constraint -> constraint.isSatisfied(cloneClass, uniformPathToUnits))) {
				result.add(cloneClass);
			}
		}
		return result;
	}
}
