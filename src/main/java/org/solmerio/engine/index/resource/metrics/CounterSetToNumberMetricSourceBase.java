package org.solmerio.engine.index.resource.metrics;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Base class for computing single value metrics based on counter sets. */
@IndexValueClass
public abstract class CounterSetToNumberMetricSourceBase extends DerivedMetricSourceBase {

	/** ID to ensure serialization compatibility. */
	private static final long serialVersionUID = 1;

	/** Offset of metric used in base class. */
	private final int metricOffset;

	/** Constructor. */
	protected CounterSetToNumberMetricSourceBase(int metricOffset) {
		this.metricOffset = metricOffset;
	}

	/** {@inheritDoc} */
	@Override
	public void init(int ownOffset, MetricDirectorySchema schema) throws SolmeRioException {
		// The type checks guarantee the own slot is numeric and the source slot holds a counter
		// set, which generateValue relies on when it casts.
		super.init(ownOffset, schema);
		expectMetricType(ownOffset, schema, EMetricValueType.NUMERIC);
		expectMetricType(metricOffset, schema, EMetricValueType.COUNTER_SET);
	}

	/** {@inheritDoc} */
	@Override
	final public void generateValue(Object[] values, boolean hasChildren, MetricDirectorySchemaEntry schemaEntry) {
		// A missing counter set gives a missing result rather than 0.
		Object value = values[metricOffset];
		if (value == null) {
			values[offset] = null;
		} else {
			@SuppressWarnings("unchecked")
			CounterSet<String> typedValue = (CounterSet<String>) value;
			// The method is final, so subclasses only decide how a counter set is reduced to a
			// number.
			values[offset] = calculateNumericValue(typedValue);
		}
	}

	/** Called to compute the numeric value from the given counter set. */
	protected abstract double calculateNumericValue(CounterSet<String> value);
}
