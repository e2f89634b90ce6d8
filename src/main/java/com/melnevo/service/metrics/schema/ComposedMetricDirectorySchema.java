package com.melnevo.service.metrics.schema;

import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Merges several metric directory schemas into one: every metric of any of them, in the order first seen; a metric
 * in several schemas keeps the entry of the first.
 */
public class ComposedMetricDirectorySchema {

	/** The entries by metric name. */
	private final Map<String, MetricDirectorySchemaEntry> entries = new LinkedHashMap<>();

	/** Adds the metrics of the schema that are not yet contained. */
	public void add(MetricDirectorySchema schema) {
		for (MetricDirectorySchemaEntry entry : schema.getAllEntries()) {
			entries.putIfAbsent(entry.getName(), entry);
		}
	}

	/** Returns the merged schema. */
	public MetricDirectorySchema getMergedResult() {
		return new MetricDirectorySchema(entries.values());
	}
}
