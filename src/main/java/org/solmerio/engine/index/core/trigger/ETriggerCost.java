package org.solmerio.engine.index.core.trigger;

/**
 * Expected cost of running a trigger, used to estimate the open work of commits and to prefer
 * triggers. Each level has a relative cost value.
 */
public enum ETriggerCost {

	/** Runs quickly. */
	CHEAP(1),

	/** Default cost. */
	NORMAL(10),

	/** Runs long or needs many resources. */
	EXPENSIVE(100);

	/** The relative cost. */
	private final int cost;

	ETriggerCost(int cost) {
		this.cost = cost;
	}

	/** Returns the relative cost of this level. */
	public int getCost() {
		return cost;
	}
}
