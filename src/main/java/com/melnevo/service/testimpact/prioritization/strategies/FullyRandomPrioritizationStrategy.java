/*
 * Returns the tests in a random order.
 */
package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.index.testimpact.MethodId;
import com.melnevo.service.testimpact.MinimizationProgressCallback;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Orders tests randomly.
 */
public class FullyRandomPrioritizationStrategy extends TestPrioritizationStrategyBase {

	/** Creates a new prioritization strategy. */
	public FullyRandomPrioritizationStrategy(MinimizationProgressCallback progressCallback) {
		super(progressCallback);
	}

	@Override
	public <T extends IPrioritizableTests> List<T> orderMultipleTests(
			Collection<T> relevantTests, Set<MethodId> modifiedMethods) {
		// A fresh copy is shuffled, so the caller's collection keeps its order. With no seed
		// given, each call can yield a different order, and no ranks are set here.
		List<T> result = new ArrayList<>(relevantTests);
		Collections.shuffle(result);
		return result;
	}
}
