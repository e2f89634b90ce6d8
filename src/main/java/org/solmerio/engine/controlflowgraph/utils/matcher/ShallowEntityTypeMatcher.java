/*
 * Matches entities whose shallow type equals one fixed type. METHOD_MATCHER is a shared instance
 * for methods.
 */
package org.solmerio.engine.controlflowgraph.utils.matcher;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Matches an entity of the given type. */
public class ShallowEntityTypeMatcher implements IShallowEntityMatcher {

	/** Matches methods. */
	public static final ShallowEntityTypeMatcher METHOD_MATCHER = new ShallowEntityTypeMatcher(
			EShallowEntityType.METHOD);

	private final EShallowEntityType type;

	/** Constructor. */
	public ShallowEntityTypeMatcher(EShallowEntityType type) {
		this.type = type;
	}

	@Override
	public boolean matches(ShallowEntity entity) {
		// The comparison uses == on enum constants, so it is exact: other entity types never count
		// as this one.
		return entity.getType() == type;
	}
}
