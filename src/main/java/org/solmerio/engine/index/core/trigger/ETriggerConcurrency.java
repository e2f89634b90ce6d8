package org.solmerio.engine.index.core.trigger;

/**
 * This enum contains the available concurrency modes. Note that if triggers
 * collide because of policies for concurrent writing, the index will postpone
 * their execution on the same data or even cancel running triggers for lower
 * prio trigger. Generally, the system should ensure that all trigger complete
 * in a timely manner!
 */
public enum ETriggerConcurrency {

	/**
	 * Use this mode if the trigger blocks anything else from starting
	 * <b>including</b> a merge update. The index only will run and merge its
	 * own deltas to keep the index in a consistent state.
	 */
	PRIORITY_FULLY_ISOLATED,

	/**
	 * Use this mode to ensure that the trigger runs exclusively on a valid
	 * revision tree. Triggers will wait for all rollbacks to be executed before
	 * being scheduled.
	 */
	ROLLBACK_ISOLATED,

	/**
	 * Use this mode to ensure that the trigger runs exclusively in the
	 * commit-tree. Triggers will wait for rollback and neither update-runs nor
	 * other triggers will run concurrently with this trigger, as soon as it has
	 * been scheduled.
	 */
	ISOLATED,

	/**
	 * Use this mode to run the trigger isolated from other trigger interfering
	 * with the output. This mode is useful for post-commit processing. As soon
	 * as the trigger has been scheduled, it blocks other triggers from
	 * scheduling.
	 */
	OUTPUT_ISOLATED,

	/** Use this mode if the trigger may run in parallel */
	PARALLEL,

	/** Use this mode for low prio maintenance trigger */
	MAINTENANCE,

	/** Use this mode for low prio maintenance trigger that can execute parallel */
	MAINTENANCE_PARALLEL

}
