package org.solmerio.engine.index.core.trigger;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.AnalysisStep;

/**
 * Models a limit to the concurrent scheduling of the same job such that at most
 * a given number of instances of the same job might run at the same time.
 * 
 * The limit may be configured using a system property or an annotation to the
 * analyis step. For any one analysis step, at most one limit must be specified.
 */
public final class ConcurrentSchedulingLimit {

	/** Concurrency limit */
	private final int limit;

	/** Constructor. */
	private ConcurrentSchedulingLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Returns a limit given by an analyis step's annotation. A system property
	 * with the configured name overrides the annotation's value.
	 * 
	 * This method is intended for analyis step classes.
	 * 
	 * @throws SolmeRioException
	 *             if the resulting limit is 0.
	 */
	public static ConcurrentSchedulingLimit of(AnalysisStep analysisStep)
			throws SolmeRioException {
		AnalysisStep.ConcurrencyLimit configuredLimit = analysisStep.concurrencyLimit();
		// Integer.getInteger returns the annotation's maxConcurrency when the system property is
		// unset or not a valid integer. For example, a property value of "4" gives a limit of 4
		// whatever the annotation says.
		int limit = Integer.getInteger(configuredLimit.maxConcurrencyProperty(),
				configuredLimit.maxConcurrency());
		// A limit of 0 would block every execution, so it is rejected here rather than at
		// scheduling time.
		if (limit == 0) {
			throw new SolmeRioException("No limit configured for property %s"
					.formatted(configuredLimit.maxConcurrencyProperty()));
		}
		return new ConcurrentSchedulingLimit(limit);
	}

	/**
	 * Returns the concurrency limit.
	 * 
	 * It is an error to create an instance with limit 0. A limit of 1
	 * effectively means the same as "run it exclusively".
	 */
	public int getLimit() {
		return limit;
	}

}
