/*
 * Orders tests greedily, in rounds, by how many changed methods they cover. Before any round, each
 * test's additionally covered methods are set up from the modified methods. Each round keeps only
 * the tests whose selection reasons match it, and after every pick the picked test's covered
 * changed methods are removed from the remaining tests' current sets. Two sets, shared across the
 * hook calls, record what the current round and all rounds so far have covered. A round ends or
 * restarts once no remaining test adds coverage.
 */
package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.index.testimpact.MethodId;
import com.melnevo.service.testimpact.MinimizationProgressCallback;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadAllCoveredMethodsStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadTestDurationStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.PreprocessingStepManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for prioritization algorithms that select test in rounds and
 * prioritize tests based on the amount of methods they cover.
 */
public abstract class CoverageRoundBasedTestPrioritizationStrategyBase extends RoundBasedTestPrioritizationStrategyBase {

	/**
	 * Keeps track of the methods covered by those tests that were selected in this
	 * round.
	 */
	private Set<MethodId> methodsCoveredInRound;

	/**
	 * Keeps track of the methods covered by those tests that were selected in any
	 * previous round.
	 */
	private final Set<MethodId> methodsCoveredInTotal = new HashSet<>();

	/**
	 * Creates a new test prioritization strategy.
	 */
	public CoverageRoundBasedTestPrioritizationStrategyBase(MinimizationProgressCallback progressCallback) {
		super(progressCallback);
	}

	/**
	 * Covered methods are loaded first, then durations, both for the same test set.
	 */
	@Override
	public void loadFurtherData(PreprocessingStepManager preprocessingStepManager, Set<PrioritizableTest> tests)
			throws StorageException {
		preprocessingStepManager.getStep(LoadAllCoveredMethodsStep.class).execute(tests);
		preprocessingStepManager.getStep(LoadTestDurationStep.class).execute(tests);
	}
	
	@Override
	public <T extends IPrioritizableTests> List<T> orderMultipleTests(
			Collection<T> relevantTests, Set<MethodId> modifiedMethods) throws InterruptedException, StorageException {
		relevantTests.forEach(test -> test.initAdditionallyCoveredMethods(modifiedMethods));
		return super.orderMultipleTests(relevantTests, modifiedMethods);
	}

	@Override
	protected <T extends IPrioritizableTests> Set<T> filterAvailableTests(
			Set<T> availableTests, ERoundState currentRoundState) {
		Set<T> tests = CollectionUtils.filterToSet(availableTests, ETestSelectionReason.containsAnyFilter(
				currentRoundState.getRelevantTestSelectionReason()));
		// If the final round finds no test with a matching reason, every remaining test is let
		// through so the ordering can still place them.
		if (tests.isEmpty() && currentRoundState.isEndState()) {
			return availableTests;
		} else {
			return tests;
		}
	}

	@Override
	protected <T extends IPrioritizableTests> void updateTestInfosBeforePrioritizationRound(
			Set<T> availableTests, ERoundState roundState) {
		// This set is reset for each round, and updateTestInfosAfterTestSelection relies on this
		// having run first, as the base class's round loop ensures.
		methodsCoveredInRound = new HashSet<>();
		if (roundState.isCoverageBasedPrioritizationRound()) {
			boolean testsCoveringChangesRemain = availableTests.stream().anyMatch(
					ETestSelectionReason.containsAnyFilter(ETestSelectionReason.COVERS_CHANGES));
			// Current sets are only refreshed while some test still has COVERS_CHANGES as a
			// reason.
			if (testsCoveringChangesRemain) {
				availableTests.forEach(IPrioritizableTests::resetCurrentAdditionallyCoveredMethods);
			}
		}
		super.updateTestInfosBeforePrioritizationRound(availableTests, roundState);
	}

	@Override
	protected <T extends IPrioritizableTests> void updateTestInfosAfterTestSelection(
			Set<T> availableTests, T nextSelectedTest, ERoundState currentRoundState) {
		ArrayList<MethodId> newlyCoveredMethods = new ArrayList<>();
		// Example: the picked test covers m1 and m2, and m1 was covered in an earlier round. Both
		// methods are new to this round, so both are removed from the other tests' current sets.
		// Only m2 is new overall, so the picked test's count rises by one.
		for (MethodId coveredMethod : nextSelectedTest.getCoveredChangedMethods()) {
			if (methodsCoveredInRound.add(coveredMethod)) {
				newlyCoveredMethods.add(coveredMethod);
			}
			if (methodsCoveredInTotal.add(coveredMethod)) {
				nextSelectedTest.incrementNumberOfAdditionallyCoveredMethods();
			}
		}
		for (T test : availableTests) {
			test.removeFromCurrentAdditionallyCoveredMethods(newlyCoveredMethods);
		}
		super.updateTestInfosAfterTestSelection(availableTests, nextSelectedTest, currentRoundState);
	}

	@Override
	protected <T extends IPrioritizableTests> boolean shouldAbortPrioritizationRound(
			Set<T> availableTests, ERoundState currentRoundState) {
		if (!currentRoundState.isCoverageBasedPrioritizationRound()) {
			// if the round is not coverage-based, we never abort the round
			return false;
		}
		boolean anyAdditionallyCoverable = availableTests.stream()
				.anyMatch(t -> t.getNumberOfCurrentAdditionallyCoveredMethods() > 0);
		// In the exhaustive round, a pool with nothing left to cover has its current sets reset
		// and selection continues. Only the covers-changes-once round actually ends here.
		if (!anyAdditionallyCoverable && currentRoundState == ERoundState.ROUND_COVER_CHANGES_TO_EXHAUSTION) {
			// we are in the exhaustive round -> restart the round
			availableTests.forEach(
					IPrioritizableTests::resetCurrentAdditionallyCoveredMethods);
		}
		return !anyAdditionallyCoverable && currentRoundState == ERoundState.ROUND_COVER_CHANGES_ONCE;
	}
}
