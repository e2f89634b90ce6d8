package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;

/**
 * The rounds of a round based prioritization, in their order: added or modified tests, then previously failed or
 * skipped ones, then tests covering changes until each change is covered once, then until they are exhausted, and
 * last all others.
 */
public enum ERoundState {

	/** Selects the added or modified tests. */
	ROUND_ADDED_OR_MODIFIED_TESTS(false, ETestSelectionReason.ADDED_OR_MODIFIED_TEST),

	/** Selects the tests that failed or were skipped before. */
	ROUND_PREVIOUSLY_FAILED_OR_SKIPPED(false, ETestSelectionReason.PREVIOUSLY_FAILED,
			ETestSelectionReason.PREVIOUSLY_SKIPPED),

	/** Selects tests covering changes while they add coverage of changed methods. */
	ROUND_COVER_CHANGES_ONCE(true, ETestSelectionReason.COVERS_CHANGES, ETestSelectionReason.COVERS_DELETED),

	/** Selects all remaining tests covering changes, restarting the coverage count whenever nothing is added. */
	ROUND_COVER_CHANGES_TO_EXHAUSTION(true, ETestSelectionReason.COVERS_CHANGES, ETestSelectionReason.COVERS_DELETED),

	/** Selects all remaining tests. */
	ROUND_REMAINING_TESTS(false, ETestSelectionReason.COVERS_OTHER);

	/** Whether tests are chosen by the coverage they add. */
	private final boolean coverageBased;

	/** The reasons of the tests this round selects. */
	private final ETestSelectionReason[] relevantTestSelectionReasons;

	ERoundState(boolean coverageBased, ETestSelectionReason... relevantTestSelectionReasons) {
		this.coverageBased = coverageBased;
		this.relevantTestSelectionReasons = relevantTestSelectionReasons;
	}

	/** Returns the first round. */
	public static ERoundState startState() {
		return values()[0];
	}

	/** Whether this is the last round. */
	public boolean isEndState() {
		return this == values()[values().length - 1];
	}

	/** Returns the next round; the last round stays. */
	public ERoundState nextState() {
		if (isEndState()) {
			return this;
		}
		return values()[ordinal() + 1];
	}

	/** @see #relevantTestSelectionReasons */
	public ETestSelectionReason[] getRelevantTestSelectionReason() {
		return relevantTestSelectionReasons.clone();
	}

	/** @see #coverageBased */
	public boolean isCoverageBasedPrioritizationRound() {
		return coverageBased;
	}
}
