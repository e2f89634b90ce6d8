package org.solmerio.engine.index.core.trigger;

/** Action the scheduler performs after a trigger has finished. */
public enum EPostTriggerSchedulerAction {

	/** Nothing to do. */
	NONE,

	/** Delete the project. */
	DELETE_PROJECT,

	/** Reanalyze the project from scratch. */
	REANALYZE_PROJECT,

	/** Drop the jobs of the project that are still waiting for later commits. */
	DISCARD_PENDING_FUTURE_JOBS
}
