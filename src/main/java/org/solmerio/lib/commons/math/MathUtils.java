package org.solmerio.lib.commons.math;

import java.util.Collection;

/**
 * Mathematical helpers.
 */
public final class MathUtils {

	private MathUtils() {
		// static helpers only
	}

	/** Returns the sum of the numbers (0 for none). */
	public static double sum(Collection<? extends Number> numbers) {
		double sum = 0;
		for (Number number : numbers) {
			sum += number.doubleValue();
		}
		return sum;
	}

	/** Returns the smallest of the numbers, or NaN if there are none. */
	public static double min(Collection<? extends Number> numbers) {
		if (numbers.isEmpty()) {
			return Double.NaN;
		}
		double min = Double.POSITIVE_INFINITY;
		for (Number number : numbers) {
			min = Math.min(min, number.doubleValue());
		}
		return min;
	}

	/** Returns the largest of the numbers, or NaN if there are none. */
	public static double max(Collection<? extends Number> numbers) {
		if (numbers.isEmpty()) {
			return Double.NaN;
		}
		double max = Double.NEGATIVE_INFINITY;
		for (Number number : numbers) {
			max = Math.max(max, number.doubleValue());
		}
		return max;
	}

	/** Returns the value limited to the range from lower to upper bound. */
	public static double constrainValue(double value, double lowerBound, double upperBound) {
		return Math.max(lowerBound, Math.min(upperBound, value));
	}
}
