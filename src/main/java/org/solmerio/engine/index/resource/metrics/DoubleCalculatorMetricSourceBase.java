package org.solmerio.engine.index.resource.metrics;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for the calculation of new metrics by simple calculations on two
 * other metrics.
 */
@IndexValueClass
public abstract class DoubleCalculatorMetricSourceBase extends DerivedMetricSourceBase {

	/** Version number for serialization */
	private static final long serialVersionUID = 1;

	/** Offsets of the operands. */
	private final int arg1MetricOffset, arg2MetricOffset;

	/** Constructor. */
	protected DoubleCalculatorMetricSourceBase(int arg1MetricOffset, int arg2MetricOffset) {
		this.arg1MetricOffset = arg1MetricOffset;
		this.arg2MetricOffset = arg2MetricOffset;
	}

	/** {@inheritDoc} */
	@Override
	public void init(int ownOffset, MetricDirectorySchema schema) throws SolmeRioException {
		super.init(ownOffset, schema);
		// The own metric and both operands must all be NUMERIC; a mismatch stops initialization
		// with a SolmeRioException before any value is generated.
		expectMetricType(ownOffset, schema, EMetricValueType.NUMERIC);
		expectMetricType(arg1MetricOffset, schema, EMetricValueType.NUMERIC);
		expectMetricType(arg2MetricOffset, schema, EMetricValueType.NUMERIC);
	}

	/** {@inheritDoc} */
	@Override
	public Object aggregate(List<Object> childMetrics, MetricDirectorySchemaEntry schemaEntry) {
		// With NONE no aggregated value is produced here, and generateValue then computes the
		// value from the operands instead.
		if (schemaEntry.getAggregation() == MetricDirectorySchemaEntry.EAggregation.NONE) {
			return null;
		}

		// Unchecked cast of the list; the child values are expected to be Doubles because the
		// metric is NUMERIC.
		return MetricAggregationUtils.aggregateDouble((List<Double>) (List<?>) childMetrics, schemaEntry.getAggregation());
	}

	/** {@inheritDoc} */
	@Override
	public void generateValue(Object[] metrics, boolean metricsAggregatedFromChildren, MetricDirectorySchemaEntry schemaEntry) {
		// With a real aggregation the value from aggregate is kept; otherwise it is computed from
		// the operands at this node.
		if (metricsAggregatedFromChildren
				&& (schemaEntry.getAggregation() != MetricDirectorySchemaEntry.EAggregation.NONE)) {
			// if we applied aggregation, there is nothing more to do here
			return;
		}

		Object value1 = metrics[arg1MetricOffset];
		Object value2 = metrics[arg2MetricOffset];

		// Any Number subtype is accepted and widened to double; a null or non-numeric operand
		// gives null, e.g. operands 4 and null give null.
		if (value1 instanceof Number && value2 instanceof Number) {
			metrics[offset] = calculateValue(((Number) value1).doubleValue(), ((Number) value2).doubleValue());
		} else {
			// in all other cases, the metric can't be calculated
			metrics[offset] = null;
		}
	}

	/** Calculate the final double value based on the two arguments. */
	protected abstract double calculateValue(double arg1, double arg2);
}
