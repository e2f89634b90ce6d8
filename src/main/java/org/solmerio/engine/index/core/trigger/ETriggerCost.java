package org.solmerio.engine.index.core.trigger;

/** Estimated cost of running a trigger, used to order and limit jobs. */
public enum ETriggerCost {

	/** Runs quickly. */
	CHEAP,

	/** Default cost. */
	NORMAL,

	/** Runs long or needs many resources. */
	EXPENSIVE
}
