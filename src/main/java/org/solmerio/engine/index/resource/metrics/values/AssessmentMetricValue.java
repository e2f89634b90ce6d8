package org.solmerio.engine.index.resource.metrics.values;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Metric values of type {@link EMetricValueType#ASSESSMENT}: the frequencies of the traffic light colors. */
public class AssessmentMetricValue extends MetricValueBase<Assessment> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor, see {@link MetricValueBase} for details. */
	@JsonCreator
	public AssessmentMetricValue(@JsonProperty(SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty(VALUE_PROPERTY) Assessment value) {
		super(schemaEntry, value);
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.ASSESSMENT;
	}

	/**
	 * Returns the share of the color in the assessment, between 0 and 1; e.g. 3 red of 12 give 0.25 for red. An
	 * empty assessment gives 0.
	 */
	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		Assessment assessment = getRawValue();
		if (assessment.getSize() == 0) {
			return 0;
		}
		return (double) assessment.getColorFrequency(color) / assessment.getSize();
	}
}
