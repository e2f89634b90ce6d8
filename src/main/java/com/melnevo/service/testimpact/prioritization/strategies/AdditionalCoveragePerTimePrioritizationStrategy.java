package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.MinimizationProgressCallback;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

/**
 * Selects first the tests that cover the most changed methods not covered yet per millisecond of runtime, based on
 * all methods each test covers.
 */
public class AdditionalCoveragePerTimePrioritizationStrategy extends CoverageRoundBasedTestPrioritizationStrategyBase {

	/** The duration assumed for a test whose duration is unknown. */
	private static final long DEFAULT_DURATION_MS = 10_000L;

	/** Creates a new prioritization strategy. */
	public AdditionalCoveragePerTimePrioritizationStrategy(MinimizationProgressCallback progressCallback) {
		super(progressCallback);
	}

	@Override
	protected <T extends IPrioritizableTests> double computeCurrentTestScore(T test) {
		return (double) test.getNumberOfCurrentAdditionallyCoveredMethods()
				/ Math.max(1, test.getDurationInMs(DEFAULT_DURATION_MS));
	}
}
