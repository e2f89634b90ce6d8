/*
 * Puts tests that were added or modified, or that cover changes, ahead of all others, shuffling
 * each of the two groups on its own.
 */
package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.index.testimpact.MethodId;
import com.melnevo.service.testimpact.MinimizationProgressCallback;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Orders tests by impact, i.e. directly impacted tests are first, but within each group orders are randomized.
 */
public class RandomButImpactedFirstPrioritizationStrategy extends TestPrioritizationStrategyBase {

	/**
	 * Creates a new prioritization strategy.
	 */
	public RandomButImpactedFirstPrioritizationStrategy(MinimizationProgressCallback progressCallback) {
		super(progressCallback);
	}

	@Override
	public <T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests, Set<MethodId> modifiedMethods) {
		
		// A test counts as impacted if any of its selection reasons is ADDED_OR_MODIFIED_TEST or
		// COVERS_CHANGES.
		Predicate<T> isImpacted = test -> test.getSelectionReasons().stream()
				.anyMatch(selectionReason -> selectionReason == ETestSelectionReason.ADDED_OR_MODIFIED_TEST
				|| selectionReason == ETestSelectionReason.COVERS_CHANGES);
		
		List<T> impactedTests = relevantTests.stream().filter(isImpacted).collect(Collectors.toList());
		Collections.shuffle(impactedTests);
		
		// Filtering with the negated predicate splits the input, so each input element lands in
		// exactly one of the two lists.
		List<T> nonImpactedTests = relevantTests.stream().filter(isImpacted.negate()).collect(Collectors.toList());
		Collections.shuffle(nonImpactedTests);
		
		// Example: A covers changes, B has neither reason and C was added; the result is A and C
		// in either order, then B.
		List<T> result = new ArrayList<>();
		result.addAll(impactedTests);
		result.addAll(nonImpactedTests);
		
		return result;
	}

}
