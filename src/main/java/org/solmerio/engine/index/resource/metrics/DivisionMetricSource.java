package org.solmerio.engine.index.resource.metrics;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Metric source which is deriving the value by dividing two other metrics. When the denominator is
 * 0, then a default value is returned.
 */
@IndexValueClass
public class DivisionMetricSource extends DoubleCalculatorMetricSourceBase {

	/** ID to ensure serialization compatibility. */
	private static final long serialVersionUID = 1;

	/** Value to be returned if the denominator is 0. */
	private final double defaultValueIfDenominatorZero;

	/** Constructor. */
	public DivisionMetricSource(int numeratorOffset, int denominatorOffset, double defaultValueIfDenominatorZero) {
		super(numeratorOffset, denominatorOffset);
		this.defaultValueIfDenominatorZero = defaultValueIfDenominatorZero;
	}

	/** {@inheritDoc} */
	@Override
	protected double calculateValue(double arg1, double arg2) {
		// Only an exact zero, including negative zero, triggers the default. For example, 6 / 0
		// with a default of 0 gives 0. Tiny non-zero denominators still divide normally.
		if (arg2 == 0) {
			return defaultValueIfDenominatorZero;
		}
		return arg1 / arg2;
	}

}
