package com.melnevo.index.testgap.assessment;

import java.util.List;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;

/**
 * Aggregates the states of assessed methods: counts and ratios. Ratios are shares of test gaps and are NaN if no
 * method counts.
 */
public final class TgaAggregationUtils {

	/** Counts the test gap states of the changed methods. */
	public static CounterSet<ETestGapState> countStates(AssessedTgaData data) {
		return countStates(data.getFilteredMethods(true, false));
	}

	/** Counts the states of the methods. */
	public static CounterSet<ETestGapState> countStates(List<AssessedMethodData> methods) {
		CounterSet<ETestGapState> states = new CounterSet<>();
		for (AssessedMethodData method : methods) {
			states.inc(method.getTestGapState());
		}
		return states;
	}

	/** Returns the test gap ratio of the data in the mode. */
	public static double calculateRatio(boolean executionOnly, AssessedTgaData data) {
		return calculateRatio(executionOnly, countStates(data.getFilteredMethods(!executionOnly, executionOnly)));
	}

	/**
	 * Returns the share of test gaps: of the methods not executed among all (execution-only), or of the untested
	 * additions and changes among all added or changed methods.
	 */
	public static double calculateRatio(boolean executionOnly, CounterSet<ETestGapState> states) {
		if (executionOnly) {
			int notExecuted = states.getValue(ETestGapState.NOT_EXECUTED);
			return ratio(notExecuted, notExecuted + states.getValue(ETestGapState.EXECUTED));
		}
		return ratio(countTestGaps(states), countChangedMethods(states));
	}

	/** Returns the number of test gaps. */
	public static int countTestGaps(CounterSet<ETestGapState> states) {
		return states.getValue(ETestGapState.UNTESTED_ADDITION) + states.getValue(ETestGapState.UNTESTED_CHANGE);
	}

	/** Returns the number of methods that are test gaps. */
	public static int countTestGaps(List<AssessedMethodData> methods) {
		return countTestGaps(countStates(methods));
	}

	/** Returns the share of untested additions among the added or changed methods. */
	public static double calculateUntestedAddedMethodsRatio(CounterSet<ETestGapState> states) {
		return ratio(states.getValue(ETestGapState.UNTESTED_ADDITION), countChangedMethods(states));
	}

	/** Returns the share of untested changes among the added or changed methods. */
	public static double calculateUntestedChangedMethodsRatio(CounterSet<ETestGapState> states) {
		return ratio(states.getValue(ETestGapState.UNTESTED_CHANGE), countChangedMethods(states));
	}

	/** Returns the number of added or changed methods. */
	private static int countChangedMethods(CounterSet<ETestGapState> states) {
		return countTestGaps(states) + states.getValue(ETestGapState.TESTED_CHURN);
	}

	/** Returns the ratio, NaN for a zero total. */
	private static double ratio(int count, int total) {
		if (total == 0) {
			return Double.NaN;
		}
		return (double) count / total;
	}

	/** Instances are never created; all members are static. */
	private TgaAggregationUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
