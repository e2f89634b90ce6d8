package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.index.testimpact.MethodId;
import com.melnevo.service.testimpact.MinimizationProgressCallback;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for prioritization algorithms that select test in rounds.
 */
public abstract class RoundBasedTestPrioritizationStrategyBase extends TestPrioritizationStrategyBase {

	/**
	 * Creates a new test prioritization strategy.
	 */
	public RoundBasedTestPrioritizationStrategyBase(MinimizationProgressCallback progressCallback) {
		super(progressCallback);
	}

	@Override
	public <T extends IPrioritizableTests> List<T> orderMultipleTests(
			Collection<T> relevantTests, Set<MethodId> modifiedMethods) throws InterruptedException, StorageException {
		List<T> result = new ArrayList<>();
		// Duplicates by equals collapse here, and iteration order is unspecified. That order
		// decides ties in score.
		Set<T> remainingTests = new HashSet<>(relevantTests);

		ERoundState state = ERoundState.startState();
		try (MinimizationProgressCallback ignore = progressCallback.processStarts("Prioritizing Tests")) {

			int initialNumberOfTests = remainingTests.size();
			// Progress is reported once per selected test, so the maximum equals the initial
			// number of tests.
			progressCallback.setProcessMaxSteps(initialNumberOfTests);

			// Rounds continue until the end state is reached and no tests remain. The loop also
			// stops once the end-state round selects nothing; tests still left at that point are
			// dropped from the result.
			while (!state.isEndState() || !remainingTests.isEmpty()) {
				List<T> prioritizedTestsOfThisRound = performPrioritizationRound(remainingTests,
						state, result.size());
				result.addAll(prioritizedTestsOfThisRound);
				prioritizedTestsOfThisRound.forEach(remainingTests::remove);
				if (shouldAbortTestPrioritization(state, prioritizedTestsOfThisRound)) {
					break;
				}
				state = state.nextState();
			}
			return result;
		}
	}

	private static <T extends IPrioritizableTests> boolean shouldAbortTestPrioritization(
			ERoundState currentRoundState, List<T> prioritizedTestsOfThisRound) {
		return prioritizedTestsOfThisRound.isEmpty() && currentRoundState.isEndState();
	}

	private <T extends IPrioritizableTests> List<T> performPrioritizationRound(
			Set<T> availableTests, ERoundState roundState, int rankOffset) throws InterruptedException, StorageException {
		List<T> result = new ArrayList<>();
		// The filter may return the given set itself, in which case removals below also shrink the
		// remaining tests. The later removal is then a no-op.
		Set<T> filteredTests = filterAvailableTests(availableTests, roundState);
		updateTestInfosBeforePrioritizationRound(filteredTests, roundState);
		// The abort check runs before every selection, including the first one in a round.
		while (!filteredTests.isEmpty() && !shouldAbortPrioritizationRound(filteredTests, roundState)) {
			T selectedTest = selectNextTestInPrioritizationRound(filteredTests);
			result.add(selectedTest);
			// Ranks are 1-based.
			selectedTest.setRank(rankOffset + result.size());
			// The test is removed before the update hook runs, so hooks only see tests that are
			// still unselected.
			filteredTests.remove(selectedTest);
			updateTestInfosAfterTestSelection(filteredTests, selectedTest, roundState);
			progressCallback.reportProgress();
		}

		return result;
	}

	/**
	 * Hook-in for restricting the tests that are available for selection in the
	 * given round. Per default, no tests are filtered out.
	 */
	protected <T extends IPrioritizableTests> Set<T> filterAvailableTests(
			Set<T> availableTests, ERoundState roundState) {
		return availableTests;
	}

	private static <T extends IPrioritizableTests> T selectNextTestInPrioritizationRound(
			Set<T> availableTests) {
		return getTestWithHighestScore(availableTests);
	}

	/**
	 * Hook-in for updating any information depending on which tests are still
	 * available for selection and the selected test after a test selection was
	 * performed within a round. Per default, all scores are recomputed.
	 */
	protected <T extends IPrioritizableTests> void updateTestInfosAfterTestSelection(
			Set<T> availableTests, T nextSelectedTest, ERoundState currentRoundState) {
		updateTestScores(availableTests);
	}

	/** Updates the scores of all passed tests. */
	private <T extends IPrioritizableTests> void updateTestScores(
			Set<T> availableTests) {
		for (T test : availableTests) {
			test.setCurrentScore(computeCurrentTestScore(test));
		}
	}

	/** Returns the test with the highest score. */
	private static <T extends IPrioritizableTests> T getTestWithHighestScore(
			Set<T> availableTests) {
		T best = null;
		for (T availableTest : availableTests) {
			// Strictly greater keeps the first test met among equal scores. Returns null for an
			// empty set, but callers pass only non-empty sets.
			if (best == null || (IPrioritizableTests.COMPARATOR_BY_SCORE.compare(availableTest, best) > 0)) {
				best = availableTest;
			}
		}
		return best;
	}

	/**
	 * Hook-in for updating any information depending on which tests are still
	 * available for selection before a new round of test selections is performed.
	 * Per default, all scores are recomputed.
	 */
	protected <T extends IPrioritizableTests> void updateTestInfosBeforePrioritizationRound(
			Set<T> availableTests, ERoundState roundState) {
		updateTestScores(availableTests);
	}

	/**
	 * Computes the current score for the given test. Tests with a higher score
	 * are selected first.
	 */
	protected abstract <T extends IPrioritizableTests> double computeCurrentTestScore(T test);

	/**
	 * Returns whether we should stop picking tests from the remaining tests in the
	 * current round.
	 */
	protected abstract <T extends IPrioritizableTests> boolean shouldAbortPrioritizationRound(
			Set<T> availableTests, ERoundState currentRoundState);
}
