package org.solmerio.engine.index.resource.metrics;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.analyses.IDynamicMetricComputation;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * {@link IMetricSource} which dispatches to an {@link IDynamicMetricComputation}
 * to generate the metric values.
 */
@IndexValueClass(containedInBackup = true)
public class DynamicMetricSource implements IMetricSource, IDynamicMetricComputation {

	/** Version number for serialization */
	private static final long serialVersionUID = 1;

	/** The metric computation that is used to generate values. */
	private final IDynamicMetricComputation delegate;

	/**
	 * Create new instance.
	 * 
	 * @param delegate the metric computation that is dispatched to when
	 *            generating values.
	 */
	public DynamicMetricSource(IDynamicMetricComputation delegate) {
		// The delegate must be non-null, since generateValue(Object[], MetricDirectorySchema)
		// dereferences it without a check.
		this.delegate = delegate;
	}

	/** {@inheritDoc} */
	@Override
	public void init(int offset, MetricDirectorySchema schema) throws SolmeRioException {
		// nothing to initialize
	}

	/** {@inheritDoc} */
	@Override
	public Object aggregate(List<Object> childMetrics, MetricDirectorySchemaEntry schemaEntry) {
		// dynamic metrics are not aggregated
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isDerived() {
		// Reported as not derived; the values come from the delegate, not from other metrics.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void generateValue(Object[] metrics, boolean metricsAggregatedFromChildren,
			MetricDirectorySchemaEntry schemaEntry) {
		// values are generated via the delegate instead
	}

	/** Delegate to {@link #delegate}. */
	@Override
	public void generateValue(Object[] metrics, MetricDirectorySchema schema) {
		// Only this two-argument variant produces values; the three-argument one from
		// IMetricSource does nothing.
		delegate.generateValue(metrics, schema);
	}

}
