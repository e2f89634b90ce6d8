/*
 * Holds an immutable set of test gap metrics for a group of methods, built either from a
 * CounterSet of ETestGapState or from JSON through the @JsonCreator constructor. The state-based
 * constructor derives every ratio and count through TgaAggregationUtils, while the JSON
 * constructor stores the given values without recomputing them. Summaries sort with empty ones (no
 * changed methods) first, then by test gap ratio and the two untested-method ratios.
 */
package com.melnevo.service.testgap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;

import java.util.Comparator;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Summary metrics for a clusters of uniform paths. The state of each method is aggregated to a CounterSet of
 * {@link ETestGapState}, before calculating the metrics.
 */
@ExportToTypeScript
public class TgaSummary implements Comparable<TgaSummary> {

	/**
	 * Ascending by testGapRatio, with ties broken by the changed-methods ratio and then the
	 * added-methods ratio; for example, ratios 0.2 and 0.5 order the 0.2 summary first, whatever
	 * the other ratios are.
	 */
	private static final Comparator<TgaSummary> TGA_SUMMARY_COMPARATOR = Comparator
			.comparingDouble((TgaSummary tgaSummary) -> tgaSummary.testGapRatio)
			.thenComparing(tgaSummary -> tgaSummary.untestedChangedMethodsRatio)
			.thenComparing(tgaSummary -> tgaSummary.untestedAddedMethodsRatio);

	/**
	 * These names are shared by the field annotations and the creator parameters, so serialized
	 * and deserialized property names cannot drift apart.
	 */
	private static final String TEST_GAP_RATIO_PROPERTY = "testGapRatio";
	private static final String UNTESTED_ADDED_METHODS_RATIO_PROPERTY = "untestedAddedMethodsRatio";
	private static final String UNTESTED_CHANGED_METHODS_RATIO_PROPERTY = "untestedChangedMethodsRatio";
	private static final String NUMBER_OF_TEST_GAPS_PROPERTY = "numberOfTestGaps";
	private static final String NUMBER_OF_CHANGED_METHODS_PROPERTY = "numberOfChangedMethods";

	@JsonProperty(TEST_GAP_RATIO_PROPERTY)
	protected final double testGapRatio;

	@JsonProperty(UNTESTED_ADDED_METHODS_RATIO_PROPERTY)
	protected final double untestedAddedMethodsRatio;

	@JsonProperty(UNTESTED_CHANGED_METHODS_RATIO_PROPERTY)
	protected final double untestedChangedMethodsRatio;

	@JsonProperty(NUMBER_OF_TEST_GAPS_PROPERTY)
	protected final int numberOfTestGaps;

	@JsonProperty(NUMBER_OF_CHANGED_METHODS_PROPERTY)
	protected final int numberOfChangedMethods;

	public TgaSummary(CounterSet<ETestGapState> states) {
		// Passes false for the execution-only flag, so this ratio always uses the
		// non-execution-only calculation.
		testGapRatio = TgaAggregationUtils.calculateRatio(false, states);
		numberOfTestGaps = TgaAggregationUtils.countTestGaps(states);
		untestedAddedMethodsRatio = TgaAggregationUtils.calculateUntestedAddedMethodsRatio(states);
		untestedChangedMethodsRatio = TgaAggregationUtils.calculateUntestedChangedMethodsRatio(states);
		// Counts every entry in the counter set across all states, not only the untested ones.
		numberOfChangedMethods = states.getTotal();
	}

	/**
	 * Used for deserialization; the values are trusted as given and are not checked against each
	 * other.
	 */
	@JsonCreator
	public TgaSummary(
			@JsonProperty(TEST_GAP_RATIO_PROPERTY) double testGapRatio,
			@JsonProperty(UNTESTED_ADDED_METHODS_RATIO_PROPERTY) double untestedAddedMethodsRatio,
			@JsonProperty(UNTESTED_CHANGED_METHODS_RATIO_PROPERTY) double untestedChangedMethodsRatio,
			@JsonProperty(NUMBER_OF_TEST_GAPS_PROPERTY) int numberOfTestGaps, @JsonProperty(NUMBER_OF_CHANGED_METHODS_PROPERTY) int numberOfChangedMethods) {
		this.testGapRatio = testGapRatio;
		this.untestedAddedMethodsRatio = untestedAddedMethodsRatio;
		this.untestedChangedMethodsRatio = untestedChangedMethodsRatio;
		this.numberOfTestGaps = numberOfTestGaps;
		this.numberOfChangedMethods = numberOfChangedMethods;
	}

	@Override
	public int compareTo(@NonNull TgaSummary o) {
		// Summaries without changed methods equal each other and sort before all others regardless
		// of their ratios; for example, one with 0 changed methods and ratio 0.9 sorts before one
		// with 5 changed methods and ratio 0.1.
		if (numberOfChangedMethods == 0 && o.numberOfChangedMethods == 0) {
			return 0;
		}
		if (numberOfChangedMethods == 0) {
			return -1;
		}
		if (o.numberOfChangedMethods == 0) {
			return 1;
		}
		// Reached only when both sides have changed methods.
		return TGA_SUMMARY_COMPARATOR.compare(this, o);
	}

	//region Getters

	public int getNumberOfChangedMethods() {
		return numberOfChangedMethods;
	}

	public int getNumberOfTestGaps() {
		return numberOfTestGaps;
	}

	public double getTestGapRatio() {
		return testGapRatio;
	}

	//endregion

	@Override
	public String toString() {
		// Builds the string reflectively, so new fields appear without editing this method.
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
