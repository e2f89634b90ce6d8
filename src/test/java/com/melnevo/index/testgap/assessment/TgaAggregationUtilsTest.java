/*
 * Checks the counts and ratios that TgaAggregationUtils derives from assessed methods. Each test
 * method has one test gap state and one execution state. The state counts and the change-based
 * ratio leave unchanged methods out. The execution-only ratio counts every method. With no changed
 * method the ratio comes out as NaN.
 */
package com.melnevo.index.testgap.assessment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.index.testgap.assessment.AssessedTgaData.MethodAssessment;

/** Tests the aggregation of method states to the counts and ratios the test gap services report. */
class TgaAggregationUtilsTest {

	/**
	 * Each region spans five characters from its offset, so the offsets 0, 10, 20 and so on give
	 * disjoint methods, named "m" plus the offset.
	 */
	private static AssessedMethodData method(int offset, ETestGapState testGapState, ETestGapState executionState) {
		return new AssessedMethodData(new MethodLocation("src/A.java", new OffsetBasedRegion(offset, offset + 5)),
				"m" + offset, 0, new MethodAssessment(testGapState, testGapState, executionState));
	}

	@Test
	void ratiosCountOnlyChangedMethodsOrExecutionStates() {
		AssessedTgaData data = new AssessedTgaData(List.of(
				method(0, ETestGapState.UNTESTED_ADDITION, ETestGapState.NOT_EXECUTED),
				method(10, ETestGapState.UNTESTED_CHANGE, ETestGapState.NOT_EXECUTED),
				method(20, ETestGapState.TESTED_CHURN, ETestGapState.EXECUTED),
				method(30, ETestGapState.TESTED_CHURN, ETestGapState.EXECUTED),
				method(40, ETestGapState.UNCHANGED, ETestGapState.EXECUTED)));

		CounterSet<ETestGapState> states = TgaAggregationUtils.countStates(data);
		// unchanged methods are left out of the summary counts
		assertEquals(4, states.getTotal());
		// Two of the four counted states are gaps: the untested addition and the untested change.
		assertEquals(2, TgaAggregationUtils.countTestGaps(states));
		// Both gaps divided by the four changed methods gives 2 / 4 = 0.5.
		assertEquals(0.5, TgaAggregationUtils.calculateRatio(false, data));
		// The one untested addition divided by the four counted states gives 0.25.
		assertEquals(0.25, TgaAggregationUtils.calculateUntestedAddedMethodsRatio(states));
		// execution only: the unchanged method counts as well
		assertEquals(0.4, TgaAggregationUtils.calculateRatio(true, data));
		// The fifth method, the unchanged one at offset 40, carries its execution state EXECUTED
		// as its test gap state in the execution-only filtering.
		assertEquals(ETestGapState.EXECUTED, data.getFilteredMethods(false, true).get(4).getTestGapState());
	}

	@Test
	void ratioWithoutChangedMethodsIsNaN() {
		AssessedTgaData data = new AssessedTgaData(
				List.of(method(0, ETestGapState.UNCHANGED, ETestGapState.NOT_EXECUTED)));

		// With only changed methods counting, zero gaps over zero methods is 0 / 0, which gives
		// NaN instead of throwing.
		assertTrue(Double.isNaN(TgaAggregationUtils.calculateRatio(false, data)));
		assertEquals(0, TgaAggregationUtils.countStates(data).getTotal());
	}
}
