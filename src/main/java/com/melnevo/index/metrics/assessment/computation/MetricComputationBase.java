package com.melnevo.index.metrics.assessment.computation;

import java.util.function.BiFunction;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.metrics.assessment.ETrend;

/**
 * Base of the metric computations. Numeric, timestamp and assessment values are rated by comparing them with the
 * threshold's yellow and red values (for assessments the share of yellow and red); string and counter set values get
 * no rating and no trend.
 */
public abstract class MetricComputationBase<T> implements IMetricComputation<T> {

	/** Text for a trend delta that can't be computed. */
	private static final String NO_DELTA_TEXT = "-";

	/** The schema entry of the metric. */
	protected final MetricDirectorySchemaEntry schemaEntry;

	/** Constructor. */
	protected MetricComputationBase(MetricDirectorySchemaEntry schemaEntry) {
		this.schemaEntry = schemaEntry;
	}

	/** Returns the computation for the value's metric, chosen by its value type. */
	public static IMetricComputation<?> createInstance(IMetricValue<?> value) {
		switch (value.getValueType()) {
		case NUMERIC:
		case TIMESTAMP:
			return new NumericComputation(value.getSchemaEntry());
		case ASSESSMENT:
			return new AssessmentComputation(value.getSchemaEntry());
		default:
			return new UnratedComputation(value.getSchemaEntry());
		}
	}

	/** Returns the raw value as a number for the color. */
	protected double toDouble(Object rawValue, ETrafficLightColor color) {
		return MetricValueBase.createWithRawValue(schemaEntry, rawValue).getValueAsDoubleForRating(color).orElse(0.0);
	}

	/** {@inheritDoc} */
	@Override
	public ETrafficLightColor computeMetricRating(EvaluatedMetricThreshold threshold, Object currentValue) {
		if (!threshold.isAnyThresholdSet()) {
			return ETrafficLightColor.UNKNOWN;
		}
		BiFunction<Double, Double, Boolean> exceeds = threshold.getAssessmentSpecification()
				.createExceedsThresholdFunction(schemaEntry);
		if (threshold.isRedThresholdSet()
				&& exceeds.apply(threshold.getThresholdRed(), toDouble(currentValue, ETrafficLightColor.RED))) {
			return ETrafficLightColor.RED;
		}
		if (threshold.isYellowThresholdSet()
				&& exceeds.apply(threshold.getThresholdYellow(), toDouble(currentValue, ETrafficLightColor.YELLOW))) {
			if (threshold.getEvaluationOptions()
					.contains(EThresholdEvaluationOption.ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED)) {
				return ETrafficLightColor.RED;
			}
			return ETrafficLightColor.YELLOW;
		}
		return ETrafficLightColor.GREEN;
	}

	/** Returns the trend of two numbers of which the higher is worse unless the threshold says low is bad. */
	protected ETrend compare(EvaluatedMetricThreshold threshold, double current, double baseline) {
		if (current == baseline) {
			return ETrend.UNCHANGED;
		}
		boolean increased = current > baseline;
		if (increased == threshold.getAssessmentSpecification().isLowIsBad(schemaEntry)) {
			return ETrend.POSITIVE;
		}
		return ETrend.NEGATIVE;
	}

	/** Numbers and timestamps: the value itself is compared, the delta is the signed difference. */
	private static class NumericComputation extends MetricComputationBase<Number> {

		private NumericComputation(MetricDirectorySchemaEntry schemaEntry) {
			super(schemaEntry);
		}

		/** {@inheritDoc} */
		@Override
		public ETrend computeTrend(EvaluatedMetricThreshold threshold, Object currentValue,
				@Nullable Object baselineValue) {
			if (baselineValue == null) {
				return ETrend.NA;
			}
			return compare(threshold, ((Number) currentValue).doubleValue(), ((Number) baselineValue).doubleValue());
		}

		/** {@inheritDoc} */
		@Override
		public String computeTrendDeltaText(Object currentValue, @Nullable Object baselineValue) {
			if (baselineValue == null) {
				return NO_DELTA_TEXT;
			}
			double delta = ((Number) currentValue).doubleValue() - ((Number) baselineValue).doubleValue();
			String text = StringUtils.format(delta);
			if (delta > 0) {
				return "+" + text;
			}
			return text;
		}
	}

	/** Assessments: the shares of red, then of yellow, are compared; more of them is worse. */
	private static class AssessmentComputation extends MetricComputationBase<Object> {

		private AssessmentComputation(MetricDirectorySchemaEntry schemaEntry) {
			super(schemaEntry);
		}

		/** {@inheritDoc} */
		@Override
		public ETrend computeTrend(EvaluatedMetricThreshold threshold, Object currentValue,
				@Nullable Object baselineValue) {
			if (baselineValue == null) {
				return ETrend.NA;
			}
			for (ETrafficLightColor color : new ETrafficLightColor[] { ETrafficLightColor.RED,
					ETrafficLightColor.YELLOW }) {
				double current = toDouble(currentValue, color);
				double baseline = toDouble(baselineValue, color);
				if (current != baseline) {
					return compare(threshold, current, baseline);
				}
			}
			return ETrend.UNCHANGED;
		}

		/** {@inheritDoc} */
		@Override
		public String computeTrendDeltaText(Object currentValue, @Nullable Object baselineValue) {
			return NO_DELTA_TEXT;
		}
	}

	/** Strings and counter sets: no rating, no trend. */
	private static class UnratedComputation extends MetricComputationBase<Object> {

		private UnratedComputation(MetricDirectorySchemaEntry schemaEntry) {
			super(schemaEntry);
		}

		/** {@inheritDoc} */
		@Override
		public ETrend computeTrend(EvaluatedMetricThreshold threshold, Object currentValue,
				@Nullable Object baselineValue) {
			return ETrend.NA;
		}

		/** {@inheritDoc} */
		@Override
		public String computeTrendDeltaText(Object currentValue, @Nullable Object baselineValue) {
			return NO_DELTA_TEXT;
		}

		/** {@inheritDoc} */
		@Override
		public ETrafficLightColor computeMetricRating(EvaluatedMetricThreshold threshold, Object currentValue) {
			return ETrafficLightColor.UNKNOWN;
		}
	}
}
