package com.melnevo.service.testimpact.prioritization;

import com.google.common.collect.Iterables;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.service.testimpact.prioritization.preprocessing.PreprocessingStepManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Interface for implementations of test prioritization algorithms.
 */
public interface ITestPrioritizationStrategy {

	/**
	 * Orders the given list of {@code relevantTests} by prioritization score and
	 * sets their {@link IPrioritizableTests#setRank(int)}. Only returns tests that
	 * should actually be executed. What "should run" means depends on the respecive
	 * prioritization strategy.
	 */
	<T extends IPrioritizableTests> List<T> orderMultipleTests(Collection<T> relevantTests,
			Set<MethodId> modifiedMethods) throws InterruptedException, StorageException;

	/**
	 * Orders the given list of {@code relevantTests} by prioritization score and
	 * sets their {@link IPrioritizableTests#setRank(int)}. Only returns tests that
	 * should actually be executed. What "should run" means depends on the respecive
	 * prioritization strategy.
	 */
	default <T extends IPrioritizableTests> List<T> orderTests(Collection<T> relevantTests,
			Set<MethodId> modifiedMethods) throws InterruptedException, StorageException {
		// shortcut for an empty or single-element collection
		if (relevantTests.size() <= 1) {
			// A single test gets rank 1 directly. An empty collection returns an empty list, and
			// no rank is set.
			if (relevantTests.size() == 1) {
				Iterables.getOnlyElement(relevantTests).setRank(1);
			}
			// A new list is returned, so callers can reorder or change the result without touching
			// the input collection.
			return new ArrayList<>(relevantTests);
		} else {
			// Only reached with two or more tests, so implementations of orderMultipleTests never
			// see the empty or single-test cases.
			return orderMultipleTests(relevantTests, modifiedMethods);
		}
	}

	/**
	 * Loads any additional data needed for computing the relevant tests.
	 */
	void loadFurtherData(PreprocessingStepManager preprocessingStepManager, Set<PrioritizableTest> allTestsSelectedFromTestGaps)
			throws StorageException;
}
