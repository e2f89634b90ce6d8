package org.solmerio.engine.index.resource.metrics;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.math.MathUtils;

/**
 * Utility class providing functions for aggregating metrics from the
 * {@link MetricDirectoryIndex}.
 */
public class MetricAggregationUtils {

	/** Aggregate values. */
	public static Double aggregateDouble(List<Double> values, MetricDirectorySchemaEntry.EAggregation aggregation) {
		// Only MIN, MAX and SUM are supported; any other aggregation throws AssertionError.
		switch (aggregation) {
		case MIN:
			return MathUtils.min(values);
		case MAX:
			return MathUtils.max(values);
		case SUM:
			return MathUtils.sum(values);
		}

		throw new AssertionError("Unsupported aggregation: " + aggregation);
	}

	/** Aggregate counter sets. */
	public static CounterSet aggregateCounterSet(List<CounterSet> values) {
		// A fresh counter set serves as the accumulator, so an empty list gives an empty set.
		CounterSet result = new CounterSet();
		for (CounterSet counterSet : values) {
			result.add(counterSet);
		}
		return result;
	}

	/** Aggregate assessments. */
	public static Assessment aggregateAssessment(List<Assessment> assessments) {
		// A fresh assessment serves as the accumulator, so an empty list gives an empty
		// assessment.
		Assessment result = new Assessment();
		for (Assessment assessment : assessments) {
			result.add(assessment);
		}
		return result;
	}

	/** Aggregate timestamps. */
	public static Long aggregateTimestamp(List<Long> values, MetricDirectorySchemaEntry.EAggregation aggregation) {
		// Timestamps support only MIN and MAX. Collections.min and max throw
		// NoSuchElementException for an empty list.
		switch (aggregation) {
		case MIN:
			return Collections.min(values);
		case MAX:
			return Collections.max(values);
		}

		throw new AssertionError("Unsupported aggregation: " + aggregation);
	}

	/**
	 * Aggregates the given values by assuming that every value is a set of comma separated strings.
	 * Returns a set of sorted unique values, concatenated to a single string with a ", " delimiter.
	 */
	public static String aggregateStrings(List<String> values) {
		// Each value is split at commas and trimmed, then blanks are dropped, duplicates removed
		// and the rest sorted. For example "b, a" and "a,,c" give "a, b, c", and an empty list
		// gives "".
		return values.stream().flatMap(string -> Arrays.stream(string.split(",")))
				.map(String::trim)
				.filter(Predicate.not(String::isEmpty))
				.distinct()
				.sorted()
				.collect(Collectors.joining(", "));
	}
}
