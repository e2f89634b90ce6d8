package org.solmerio.engine.index.core.trigger;

/** The kinds of trigger. */
public enum ETriggerType {

	/** A trigger compiled from an analysis step (block), run per commit. */
	BLOCK,

	/** A privileged trigger with direct access to the index layer. */
	PRIVILEGED
}
