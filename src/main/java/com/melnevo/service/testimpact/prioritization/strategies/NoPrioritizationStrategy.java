package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.index.testimpact.MethodId;
import com.melnevo.service.testimpact.MinimizationProgressCallback;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Does not prioritize tests but just returns them in the order in which they
 * are given.
 */
public class NoPrioritizationStrategy extends TestPrioritizationStrategyBase {

	/** Creates a new prioritization strategy. */
	public NoPrioritizationStrategy(MinimizationProgressCallback progressCallback) {
		super(progressCallback);
	}

	@Override
	public <T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests, Set<MethodId> modifiedMethods) {
		// The copy keeps the collection's iteration order. For unordered collections such as a
		// HashSet, that order is unspecified.
		return new ArrayList<>(relevantTests);
	}
}
