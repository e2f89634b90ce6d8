package org.solmerio.engine.index.resource.metrics;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Metric source generating a count of instances from a counter set. If a set of keys to count is
 * given, only the values of these keys are summed up. Otherwise, it returns the total.
 */
@IndexValueClass
public class CounterSetValueCountMetricSource extends CounterSetToNumberMetricSourceBase {

	/** ID to ensure serialization compatibility. */
	private static final long serialVersionUID = 1;

	/** Keys to include in the count. */
	private final String[] keys;

	/**
	 * Constructor.
	 * 
	 * @param metricOffset
	 *            the metric from which counter set value to compute the count of.
	 * @param keys
	 *            the keys to include in the count.
	 */
	public CounterSetValueCountMetricSource(int metricOffset, String... keys) {
		super(metricOffset);
		this.keys = keys;
	}

	/** {@inheritDoc} */
	@Override
	protected double calculateNumericValue(CounterSet<String> value) {
		// With no keys given, the counter set's total is returned. Otherwise only the listed keys
		// are summed.
		if (keys.length == 0) {
			return value.getTotal();
		}
		int sum = 0;
		for (String key : keys) {
			// Listing a key twice counts it twice. For example, keys a and b with counts 2 and 3
			// give 5.
			sum += value.getValue(key);
		}
		return sum;
	}
}
