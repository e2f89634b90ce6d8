package org.solmerio.engine.controlflowgraph.utils.matcher;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Decides whether a shallow entity is of a kind, e.g. to pick a control flow rule. */
public interface IShallowEntityMatcher {

	/** Whether the entity matches. */
	boolean matches(ShallowEntity entity);
}
