package com.melnevo.index.project;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Global index of the descriptions of custom external metrics, keyed by metric ID.
 */
@Index(name = ExternalMetricsDescriptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BACKUP }, valueClasses = MetricSchemaChangeEntry.class)
public class ExternalMetricsDescriptionIndex extends SerializationBasedValueIndex<MetricSchemaChangeEntry>
		implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "external-metrics-descriptions";

	/** Constructor. */
	public ExternalMetricsDescriptionIndex(IStore store) {
		super(store);
	}

	/** Returns all metric descriptions. */
	public List<MetricSchemaChangeEntry> getAllMetrics() throws StorageException {
		return getAllEntries().getSecondList();
	}

	/** Returns the description of the metric with the given ID or <code>null</code>. */
	public MetricSchemaChangeEntry getMetric(String metricId) throws StorageException {
		return getValue(metricId);
	}

	/** Stores the given metric descriptions, replacing those with the same IDs. */
	public void putMetrics(List<MetricSchemaChangeEntry> metrics) throws StorageException {
		PairList<String, MetricSchemaChangeEntry> keysAndValues = new PairList<>();
		for (MetricSchemaChangeEntry metric : metrics) {
			keysAndValues.add(metric.getMetricId(), metric);
		}
		setValues(keysAndValues);
	}

	/** Removes the description of the metric with the given ID. */
	public void removeMetric(String metricId) throws StorageException {
		removeValue(metricId);
	}
}
