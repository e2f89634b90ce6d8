/*
 * Combines several matchers with a logical or, asking them in order and stopping at the first
 * match.
 */
package org.solmerio.engine.controlflowgraph.utils.matcher;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** Matches an entity that any of the given matchers matches. */
public class ShallowEntityOrMatcher implements IShallowEntityMatcher {

	private final List<IShallowEntityMatcher> matchers;

	/** Constructor. */
	public ShallowEntityOrMatcher(IShallowEntityMatcher... matchers) {
		// List.of rejects a null matcher with a NullPointerException.
		this.matchers = List.of(matchers);
	}

	@Override
	public boolean matches(ShallowEntity entity) {
		// With no matchers given, the stream is empty and nothing matches.
		return matchers.stream().anyMatch(matcher -> matcher.matches(entity));
	}
}
