package org.solmerio.engine.index.resource.metrics.values;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** The value of one metric, which may be absent, together with the schema entry that describes the metric. */
public interface IMetricValue<T> {

	/** Returns the schema entry describing the metric. */
	MetricDirectorySchemaEntry getSchemaEntry();

	/** Returns the value type of the metric. */
	EMetricValueType getValueType();

	/** Returns the value or <code>null</code> if it is absent. */
	@Nullable
	T getOrNull();

	/** Returns the value, which must be present. */
	T getRawValue();

	/** Returns whether the value is present. */
	boolean isValuePresent();

	/** Returns the value as text for display, or the given text if the value is absent. */
	String toDisplayText(String textForNullValue);

	/** Returns the value as text that can be parsed again, or the given text if the value is absent. */
	String toParseableString(String textForNullValue);

	/** Returns the value as a number to be compared with thresholds of the given color, if present. */
	Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color);

	/** Returns the value as a number for the given color (e.g. the share of that color in an assessment), if present. */
	Optional<Double> getValueAsDouble(ETrafficLightColor color);
}
