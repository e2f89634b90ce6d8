/*
 * Matches entities whose subtype text equals a fixed string.
 */
package org.solmerio.engine.controlflowgraph.utils.matcher;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Matches an entity of the given subtype. */
public class SubTypeMatcher implements IShallowEntityMatcher {

	private final String subtype;

	/** Constructor. */
	public SubTypeMatcher(String subtype) {
		this.subtype = subtype;
	}

	@Override
	public boolean matches(ShallowEntity entity) {
		// The comparison is case-sensitive, and an entity whose subtype is null does not match.
		return subtype.equals(entity.getSubtype());
	}
}
