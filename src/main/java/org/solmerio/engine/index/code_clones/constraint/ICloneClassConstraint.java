package org.solmerio.engine.index.code_clones.constraint;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.core.Unit;

/** A condition a clone class must meet to be reported. */
public interface ICloneClassConstraint {

	/**
	 * Whether the clone class meets the constraint.
	 *
	 * @param uniformPathToUnits
	 *            the normalized units of the elements of the clones
	 */
	boolean isSatisfied(CloneClass cloneClass, Map<String, List<Unit>> uniformPathToUnits);
}
