package org.solmerio.engine.index.code_clones.constraint;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.core.Unit;

/**
 * Rejects clone classes whose clones within one element overlap so much that
 * they start less than the minimal clone length apart, as a repetition inside
 * one region is no clone of it.
 */
public class MinimalOverlappingConstraint implements ICloneClassConstraint {

	/** The minimal clone length in units. */
	private final int minCloneLength;

	/** Constructor. */
	public MinimalOverlappingConstraint(int minCloneLength) {
		this.minCloneLength = minCloneLength;
	}

	@Override
	public boolean isSatisfied(CloneClass cloneClass, Map<String, List<Unit>> uniformPathToUnits) {
		List<Clone> clones = cloneClass.getClones();
		for (int i = 0; i < clones.size(); i++) {
			for (int j = i + 1; j < clones.size(); j++) {
				Clone first = clones.get(i);
				Clone second = clones.get(j);
				if (first.getUniformPath().equals(second.getUniformPath()) && Math.abs(
						first.getStartUnitIndexInElement() - second.getStartUnitIndexInElement()) < minCloneLength) {
					return false;
				}
			}
		}
		return true;
	}
}
