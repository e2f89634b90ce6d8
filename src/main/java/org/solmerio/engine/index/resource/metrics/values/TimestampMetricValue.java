package org.solmerio.engine.index.resource.metrics.values;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Metric values of type {@link EMetricValueType#TIMESTAMP} (milliseconds since 1970). */
public class TimestampMetricValue extends MetricValueBase<Long> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor, see {@link MetricValueBase} for details. */
	@JsonCreator
	public TimestampMetricValue(@JsonProperty(SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty(VALUE_PROPERTY) Long value) {
		super(schemaEntry, value);
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.TIMESTAMP;
	}

	/** Returns the timestamp as a number. */
	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		return getRawValue().doubleValue();
	}
}
