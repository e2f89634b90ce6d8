package org.solmerio.engine.index.resource.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Metric values of type {@link EMetricValueType#NUMERIC}. */
public class NumericMetricValue extends MetricValueBase<Double> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1771817445263976660L;

	/** Number format for numerical metric values. */
	private static final DecimalFormat NUMERIC_NUMBER_FORMAT_FOR_VALUE = createNumberFormat("###.###");

	/** Constructor, see {@link MetricValueBase} for details. */
	@JsonCreator
	public NumericMetricValue(@JsonProperty(SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty(VALUE_PROPERTY) Double value) {
		super(schemaEntry, value);
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.NUMERIC;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation formats the present value using {@link #NUMERIC_NUMBER_FORMAT_FOR_VALUE}.
	 */
	@Override
	public String toDisplayText(String textForNullValue) {
		if (!isValuePresent()) {
			return textForNullValue;
		}
		// "###.###" shows at most three fraction digits and no trailing zeros. For example,
		// 3.14159 prints as "3.142" and 2.0 as "2".
		return NUMERIC_NUMBER_FORMAT_FOR_VALUE.format(getRawValue());
	}

	/** Creates a number format with the given java pattern. */
	public static DecimalFormat createNumberFormat(String pattern) {
		// Locale.US fixes '.' as the decimal separator regardless of the default locale.
		DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		decimalFormat.applyPattern(pattern);
		return decimalFormat;
	}

	/**
	 * Returns the raw value unchanged. Cannot be <code>null</code> as the value is present.
	 */
	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		// Called only when a value is present, so getRawValue does not fail here.
		return getRawValue().doubleValue();
	}
}
