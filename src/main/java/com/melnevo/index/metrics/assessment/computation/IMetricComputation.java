package com.melnevo.index.metrics.assessment.computation;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

import com.melnevo.index.metrics.assessment.ETrend;

/**
 * Computes rating, trend and trend delta of the values of one metric. The values are the raw values of the metric's
 * value type {@code T}.
 */
public interface IMetricComputation<T> {

	/** Returns how the value changed since the baseline value (null if there is none), judged by the threshold. */
	ETrend computeTrend(EvaluatedMetricThreshold threshold, Object currentValue, @Nullable Object baselineValue);

	/** Returns the change since the baseline value (null if there is none) as text. */
	String computeTrendDeltaText(Object currentValue, @Nullable Object baselineValue);

	/** Returns the rating of the value by the threshold. */
	ETrafficLightColor computeMetricRating(EvaluatedMetricThreshold threshold, Object currentValue);
}
