package org.solmerio.engine.index.resource.metrics.values;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportAsType;

/**
 * Base class for all classes holding a metric value. This is abstract, concrete subclasses must be chosen depending on
 * the value type of the represented metric.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
@JsonSubTypes({ @JsonSubTypes.Type(NumericMetricValue.class), @JsonSubTypes.Type(TimestampMetricValue.class),
		@JsonSubTypes.Type(AssessmentMetricValue.class), @JsonSubTypes.Type(CounterSetMetricValue.class), })
public abstract class MetricValueBase<T extends Serializable> implements IMetricValue<T>, Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Key for serialization of the schema entry. */
	protected static final String SCHEMA_ENTRY_PROPERTY = "schemaEntry";

	/** Key for serialization of the value. */
	protected static final String VALUE_PROPERTY = "value";

	/**
	 * The schema entry representing the metric type. The value type of the schema entry must match the metric value
	 * type.
	 */
	@JsonProperty(SCHEMA_ENTRY_PROPERTY)
	private final MetricDirectorySchemaEntry schemaEntry;

	/**
	 * The actual value. It can be {@code null}, but as this is a work-around for a serialization issue for
	 * {@link Optional}s, usages should prefer {@link Optional} to really {@code null} values.
	 */
	@JsonProperty(VALUE_PROPERTY)
	@ExportAsType("number | Assessment | CounterSet")
	private final @Nullable T value;

	/**
	 * Creates a new instance for the given schema entry and (optional) value.
	 *
	 * @param value
	 *            The value, or null representing "no value".
	 */
	protected MetricValueBase(MetricDirectorySchemaEntry schemaEntry, @Nullable T value) {

		this.schemaEntry = schemaEntry;
		this.value = value;
	}

	/**
	 * Creates a metric value for given raw value.
	 *
	 * @see #createWithOptional
	 */
	public static MetricValueBase<?> createWithRawValue(MetricDirectorySchemaEntry schemaEntry, Object value) {

		// An Optional passed here would be wrapped again, and the stored value would become the
		// Optional itself instead of its content.
		CCSMAssert.isFalse(value instanceof Optional, "Use createWithOptional instead.");
		return createWithOptional(schemaEntry, Optional.ofNullable(value));
	}

	/**
	 * Helper method to create a instance of {@link MetricValueBase} for the given schema entry with the given value
	 * encapsulated in an Optional.
	 */
	public static MetricValueBase<?> createWithOptional(MetricDirectorySchemaEntry schemaEntry,
			Optional<?> optionalValue) {

		CCSMAssert.isNotNull(schemaEntry);
		CCSMAssert.isNotNull(optionalValue);

		// An empty Optional becomes null, which still creates the subtype matching the schema but
		// with no value.
		Object value = optionalValue.orElse(null);
		// The value type of the schema entry picks the subtype. A value of the wrong class fails
		// with ClassCastException at the cast.
		switch (schemaEntry.getValueType()) {
		case NUMERIC:
			return new NumericMetricValue(schemaEntry, toDouble(value));
		case ASSESSMENT:
			return new AssessmentMetricValue(schemaEntry, (Assessment) value);
		case TIMESTAMP:
			return new TimestampMetricValue(schemaEntry, (Long) value);
		case COUNTER_SET:
			return new CounterSetMetricValue(schemaEntry, (CounterSet) value);
		case STRING:
			return new StringMetricValue(schemaEntry, (String) value);
		}
		// Reached only for an enum constant not handled above.
		throw new IncompatibleClassChangeError();
	}

	/**
	 * Helper to type-safely cast "number" to double, which would fail when done normally, because it's of a generic
	 * type. The incoming value can be any number, and is converted to double.
	 */
	private static Double toDouble(Object value) {
		// Null passes through and means "no value".
		if (value == null) {
			return null;
		}
		if (value instanceof Double) {
			return (Double) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		// Non-numeric values for a numeric schema fail here.
		throw new AssertionError("Expected numeric value at this point but got " + value.getClass());
	}

	/** {@inheritDoc} */
	@Override
	public MetricDirectorySchemaEntry getSchemaEntry() {
		return schemaEntry;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation directly returns the field instead of delegating to {@link #getRawValue()}.
	 */
	@Override
	public T getOrNull() {
		return value;
	}

	/** {@inheritDoc} */
	@Override
	public T getRawValue() {
		// Fails for an absent value, so check isValuePresent first or use getOrNull.
		CCSMAssert.isNotNull(value, "Raw value cannot be accessed for Null value");
		return value;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isValuePresent() {
		return value != null;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation calls {@link Object#toString()} for {@link #value}.
	 */
	@Override
	public String toDisplayText(String textForNullValue) {
		if (value == null) {
			return textForNullValue;
		}
		return value.toString();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation calls {@link Object#toString()} for {@link #value}.
	 */
	@Override
	public String toParseableString(String textForNullValue) {
		if (value == null) {
			return textForNullValue;
		}
		return value.toString();
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Double> getValueAsDoubleForRating(ETrafficLightColor color) {
		// Rating uses the same conversion as getValueAsDouble unless a subclass overrides it.
		return getValueAsDouble(color);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Double> getValueAsDouble(ETrafficLightColor color) {
		// Absence is handled here, so getPresentValueAsDouble only ever sees a non-null value.
		if (!isValuePresent()) {
			return Optional.empty();
		}
		return Optional.of(getPresentValueAsDouble(color));
	}

	/**
	 * This is a hook provided by subclasses for their value-to-double conversions. Ideally, it will only be used for
	 * {@link NumericMetricValue} and {@link AssessmentMetricValue}, while other value types should fail early with an
	 * {@link UnsupportedOperationException}.
	 * <p>
	 * <b>Assertion:</b> The value returned by this method must not be used in calculations for any value type different
	 * from {@link EMetricValueType#NUMERIC}.
	 */
	protected abstract double getPresentValueAsDouble(ETrafficLightColor color);
}
