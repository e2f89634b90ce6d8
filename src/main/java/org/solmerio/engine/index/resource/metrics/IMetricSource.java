package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Interface to compute (new) metric values from available data.
 * 
 * Values are generated using
 * {@link #generateValue(Object[], boolean, MetricDirectorySchemaEntry)} and
 * aggregated from child metrics using
 * {@link #aggregate(List, MetricDirectorySchemaEntry)}.
 */
@IndexValueClass(containedInBackup = true)
public interface IMetricSource extends Serializable {

	/**
	 * Initializes the metric source for the given schema and offset. This
	 * should check that the metric is properly configured, that e.g. types
	 * match, that concrete values are correct, ...
	 */
	void init(int metricOffset, MetricDirectorySchema schema) throws SolmeRioException;

	/**
	 * Aggregates the values for the child-metrics. The values are all from the
	 * child-metrics entry. The aggregation given by the schema entry may be
	 * used to compute the aggregated value.
	 */
	Object aggregate(List<Object> childMetrics, MetricDirectorySchemaEntry schemaEntry);

	/**
	 * Whether this metric source is derived, i.e. is computed from already
	 * available metrics.
	 */
	boolean isDerived();

	/**
	 * Generates the value of the field in the metrics array which it is
	 * responsible for.
	 * 
	 * @param metrics
	 *            The array of metrics.
	 * @param metricsAggregatedFromChildren
	 *            whether the metrics in this array were aggregated from the
	 *            child metrics.
	 * @param schemaEntry
	 *            the schema entry describing which field this source is
	 *            responsible for.
	 */
	void generateValue(Object[] metrics, boolean metricsAggregatedFromChildren, MetricDirectorySchemaEntry schemaEntry);
}
