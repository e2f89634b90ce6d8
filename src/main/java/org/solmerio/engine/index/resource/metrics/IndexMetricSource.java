/*
 * Describes a metric whose values come from a stored metric partition rather than being computed,
 * so generateValue does nothing and isDerived reports false. init asserts that the schema entry's
 * value type supports its configured aggregation. aggregate returns null for NONE and otherwise
 * merges child values with the MetricAggregationUtils routine chosen by the entry's value type.
 * The partition name is only held and returned here.
 */
package org.solmerio.engine.index.resource.metrics;

import java.util.List;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * {@link IMetricSource} for metrics stored in a metric partition.
 */
@IndexValueClass
public class IndexMetricSource implements IMetricSource {

	/** Version number for serialization */
	private static final long serialVersionUID = 1;

	/** The metric partition in which this metric is stored. */
	private final String metricPartition;

	/** Constructor. */
	public IndexMetricSource(String metricPartition) {
		this.metricPartition = metricPartition;
	}

	/** Returns the metric partition. */
	public String getMetricPartition() {
		return metricPartition;
	}

	/** {@inheritDoc} */
	@Override
	public void init(int metricOffset, MetricDirectorySchema schema) {
		MetricDirectorySchemaEntry entry = schema.getEntry(metricOffset);
		CCSMAssert.isTrue(entry.getValueType().supportsAggregation(entry.getAggregation()),
				"Unsupported combination of aggregation and type for metric " + entry.getName());
	}

	/** {@inheritDoc} */
	@Override
	public boolean isDerived() {
		return false;
	}
	
	/** {@inheritDoc} */
	@Override
	public void generateValue(Object[] metrics, boolean metricsAggregatedFromChildren,
			MetricDirectorySchemaEntry schemaEntry) {
		// values come from the index, nothing to generate
	}

	/** {@inheritDoc} */
	@Override
	public Object aggregate(List<Object> childMetrics, MetricDirectorySchemaEntry schemaEntry) {
		// NONE returns null before the type switch, so the unchecked casts below are never reached
		// for non-aggregated metrics.
		MetricDirectorySchemaEntry.EAggregation aggregation = schemaEntry.getAggregation();
		if (aggregation == MetricDirectorySchemaEntry.EAggregation.NONE) {
			return null;
		}

		// Each cast assumes every child value has the entry's value type; for example, a NUMERIC
		// entry with SUM over [1.0, 2.0] yields 3.0.
		switch (schemaEntry.getValueType()) {
		case NUMERIC:
			return MetricAggregationUtils.aggregateDouble((List<Double>) (List<?>) childMetrics, aggregation);
		case ASSESSMENT:
			return MetricAggregationUtils.aggregateAssessment((List<Assessment>) (List<?>) childMetrics);
		case COUNTER_SET:
			return MetricAggregationUtils.aggregateCounterSet((List<CounterSet>) (List<?>) childMetrics);
		// Only MIN and MAX are handled for timestamps; any other aggregation ends in
		// aggregateTimestamp's AssertionError.
		case TIMESTAMP:
			return MetricAggregationUtils.aggregateTimestamp((List<Long>) (List<?>) childMetrics, aggregation);
		// Child strings are split on commas, trimmed, deduplicated, sorted and joined, so ["b, a",
		// "a"] becomes "a, b".
		case STRING:
			return MetricAggregationUtils.aggregateStrings((List<String>) (List<?>) childMetrics);
		// A value type without a case here throws, so a new type needs its own case.
		default:
			throw new IncompatibleClassChangeError();
		}

	}

}
