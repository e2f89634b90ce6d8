package org.solmerio.engine.index.resource.metrics;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Calculates the quotient of the values at the underlying offsets. Depending on
 * the input values the result may be out of a valid range. 
 * The calculated value is thus restricted to a range using the supplied minimum and 
 * maximum values.
 */
@IndexValueClass
public class RangedDivisionMetricSource extends DivisionMetricSource {
	
	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();
	
	/** Version identifier for serialization. */
	private static final long serialVersionUID = 1;

	/** The minimum allowed value. */
	private final double minValue;
	
	/** The maximum allowed value. */
	private final double maxValue;

	/** Constructor. */
	public RangedDivisionMetricSource(int numeratorOffset, int denominatorOffset, double defaultValueIfDenominatorZero, double minValue, double maxValue) {
		// The bounds are not checked against each other. minValue is tested first, so a result
		// below it returns minValue even when minValue exceeds maxValue.
		super(numeratorOffset, denominatorOffset, defaultValueIfDenominatorZero);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}
	
	/**
	 * Calculates the quotient using {@link DivisionMetricSource} and then enforces that the value is within the bounds.
	 * Logs an error if the result was outside of the expected range and falls back to the violated bound.
	 */
	@Override
	protected double calculateValue(double numerator, double denominator) {
		// Whatever the base class returns goes through the same bounds.
		double calculatedValue = super.calculateValue(numerator, denominator);
		// Comparisons with NaN are false, so a NaN quotient passes through unclamped and without a
		// log entry.
		if(calculatedValue < minValue) {
			LOGGER.error("Derived metric value " + calculatedValue + " calculated from " + numerator + " and " + denominator + " is lower than expected (" + minValue + "). Fallback to " + minValue + ".");
			return minValue;
		}
		// Example with bounds 0 to 1: numerator 150 and denominator 100 give 1.5, which logs an
		// error and returns 1.0.
		if(calculatedValue > maxValue) {
			LOGGER.error("Derived metric value " + calculatedValue + " calculated from " + numerator + " and " + denominator + " is higher than expected (" + maxValue + "). Fallback to " + maxValue + ".");
			return maxValue;
		}
		return calculatedValue;
	}

}
