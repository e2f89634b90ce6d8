package org.solmerio.engine.index.core.step;

import org.solmerio.engine.core.cancel.ICancelable;

/**
 * An analysis step within the indexing run. See {@link AnalysisStepBase}.
 *
 */
public interface IAnalysisStep extends ICancelable {

	/** Executes the step. */
	void execute() throws Exception;

	/**
	 * When a step throws an exception, this determines whether, when re-running, it should be automatically rescheduled
	 * in addition to downstream depending steps. This should only return true if it is suspected that the execution of
	 * the step may be nondeterministic.
	 */
	default boolean shouldRescheduleOnError() {
		// By default a failing step is not rescheduled on its own, only as part of its dependents.
		return false;
	}

}
