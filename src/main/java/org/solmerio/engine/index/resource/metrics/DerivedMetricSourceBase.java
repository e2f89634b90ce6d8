package org.solmerio.engine.index.resource.metrics;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for derived metric sources. Metric sources mark themselves as derived, meaning that
 * the values are to be generated from existing metric values. The aggregation method returns null
 * by default.
 */
@IndexValueClass
public abstract class DerivedMetricSourceBase implements IMetricSource {

	/** ID to ensure serialization compatibility. */
	private static final long serialVersionUID = 1;

	/** The offset of the metric in the objects array. */
	protected int offset;

	/** {@inheritDoc} */
	@Override
	public void init(int metricOffset, MetricDirectorySchema schema) throws SolmeRioException {
		// Remembers the slot that generateValue writes into.
		this.offset = metricOffset;
	}

	/** Ensures that the metric at the given offset has the expected type. */
	protected void expectMetricType(int offset, MetricDirectorySchema schema, EMetricValueType expectedType)
			throws SolmeRioException {

		// The value type is read from the schema entry at the given offset. A mismatch fails init
		// and names both types.
		EMetricValueType actualType = schema.getEntry(offset).getValueType();
		if (actualType != expectedType) {
			throw new SolmeRioException(
					"Metric at offset does not have expected type " + expectedType + " but " + actualType);
		}
	}

	/** Returns null. */
	@Override
	public Object aggregate(List<Object> values, MetricDirectorySchemaEntry schemaEntry) {
		// Derived metrics are not aggregated by default. Subclasses override this when they do
		// aggregate.
		return null;
	}

	/** Returns true. */
	@Override
	public boolean isDerived() {
		return true;
	}
}
