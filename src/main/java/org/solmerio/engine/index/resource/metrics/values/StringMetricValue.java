package org.solmerio.engine.index.resource.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Metric values of type {@link EMetricValueType#STRING}. */
public class StringMetricValue extends MetricValueBase<String> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor, see {@link MetricValueBase} for details. */
	@JsonCreator
	public StringMetricValue(@JsonProperty(SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty(VALUE_PROPERTY) String value) {
		// Null stands for "no value".
		super(schemaEntry, value);
	}

	/**
	 * Throws an exception, because string values cannot be aggregated to a single double value.
	 */
	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		// Always throws for a present value, so getValueAsDouble and getValueAsDoubleForRating
		// throw for string metrics that have a value and return empty otherwise.
		throw new UnsupportedOperationException("String metrics cannot be aggregated to a single double value.");
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.STRING;
	}
}
