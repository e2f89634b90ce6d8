package org.solmerio.engine.index.resource.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;

/** Metric values of type {@link EMetricValueType#COUNTER_SET}. */
public class CounterSetMetricValue extends MetricValueBase<CounterSet<?>> {

	/** Constructor, see {@link MetricValueBase} for details. */
	@JsonCreator
	public CounterSetMetricValue(@JsonProperty(SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty(VALUE_PROPERTY) CounterSet value) {
		// The raw CounterSet parameter accepts counter sets of any element type.
		super(schemaEntry, value);
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.COUNTER_SET;
	}

	/**
	 * Throws an exception, because counter sets cannot be aggregated to a single double value.
	 */
	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		// Always throws, so getValueAsDouble on a present counter set throws instead of returning
		// empty. When the value is absent it still returns empty.
		throw new UnsupportedOperationException("Counter set metrics cannot be aggregated to a single double value.");
	}

}
