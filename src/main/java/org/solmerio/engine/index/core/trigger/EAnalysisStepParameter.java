package org.solmerio.engine.index.core.trigger;

/**
 * This enum captures hints towards the index configuring the scheduling.
 */
public enum EAnalysisStepParameter {

	/**
	 * If specified, all pending deltas are merged into a single delta. The
	 * 'execute' method of the trigger then is invoked only once, but with the
	 * merged delta.
	 */
	MERGE_INPUT_DELTAS,

	/**
	 * If this flag is set, this trigger's step is not relevant for calculating
	 * the rollback in case this step needs to be rolled back.
	 */
	IGNORE_FOR_ROLLBACK,

	/**
	 * This flag controls the number of concurrent job started on the same
	 * commit.
	 * 
	 * For this flag to become effective, the concurrency limit in the
	 * {@link org.solmerio.engine.index.core.annotations.AnalysisStep} annotation
	 * must be set. Then at most this many concurrent jobs are started for the
	 * same job type, subject to availability of workers.
	 * 
	 * @see ConcurrentSchedulingLimit
	 */
	LIMIT_CONCURRENT_EXECUTIONS;

}
