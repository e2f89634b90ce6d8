package com.melnevo.index.configuration.tools;

import com.melnevo.index.project.ExternalMetricsDescriptionIndex;

import jakarta.ws.rs.BadRequestException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;

/**
 * Rules for the custom metrics that external tools upload (see
 * {@link ExternalMetricsDescriptionIndex}).
 */
public class CustomExternalMetricsConfiguration {

	/**
	 * Checks the given metric descriptions before they are stored: a metric id may occur only once
	 * in them, and a metric that is stored already must keep its value type, since the values
	 * uploaded so far were recorded with that type.
	 */
	public static void validateCustomExternalMetrics(List<MetricSchemaChangeEntry> schemaEntries,
			ExternalMetricsDescriptionIndex externalMetricsDescriptionIndex) throws StorageException {
		Map<String, MetricSchemaChangeEntry> existingMetrics = new HashMap<>();
		for (MetricSchemaChangeEntry existing : externalMetricsDescriptionIndex.getAllMetrics()) {
			existingMetrics.put(existing.getMetricId(), existing);
		}

		Set<String> seenIds = new HashSet<>();
		for (MetricSchemaChangeEntry entry : schemaEntries) {
			String metricId = entry.getMetricId();
			if (!seenIds.add(metricId)) {
				throw new BadRequestException("The metric with ID " + metricId + " is given more than once.");
			}
			MetricSchemaChangeEntry existing = existingMetrics.get(metricId);
			if (existing != null && existing.getMetricDirectoryEntry().getValueType() != entry
					.getMetricDirectoryEntry().getValueType()) {
				throw new BadRequestException("The value type of the existing metric with ID " + metricId
						+ " can not be changed from " + existing.getMetricDirectoryEntry().getValueType() + " to "
						+ entry.getMetricDirectoryEntry().getValueType() + ".");
			}
		}
	}
}
