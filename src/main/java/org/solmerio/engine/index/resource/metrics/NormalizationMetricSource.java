package org.solmerio.engine.index.resource.metrics;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Normalizes the underlying metric using a normalization factor.
 */
@IndexValueClass
public class NormalizationMetricSource extends DoubleCalculatorMetricSourceBase {

	/** Version identifier for serialization. */
	private static final long serialVersionUID = 1;

	/** The normalization factor */
	private final double normalizationFactor;

	/** Creates a new {@link NormalizationMetricSource} */
	public NormalizationMetricSource(int metricOffset, double normalizationFactor) {
		// Passing the same offset twice reuses the two-operand base for a one-operand scaling.
		super(metricOffset, metricOffset);
		// Example: factor 0.001 turns 2500 into 2.5.
		this.normalizationFactor = normalizationFactor;
	}

	/** {@inheritDoc} */
	@Override
	protected double calculateValue(double value, double otherValue) {
		// both arguments come from the same offset, so only the first is used
		return normalizationFactor * value;
	}

}
