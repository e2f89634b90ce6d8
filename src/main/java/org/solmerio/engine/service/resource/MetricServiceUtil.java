package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;

/** Helpers shared by the metric services. */
public class MetricServiceUtil {

	/**
	 * Returns the leaves among the entries of a metric directory: the entries of elements (files), which, unlike the
	 * entries of containers, have no child metrics.
	 */
	public static List<MetricDirectoryEntry> extractLeaves(List<MetricDirectoryEntry> entries) {
		List<MetricDirectoryEntry> leaves = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			if (entry != null && !entry.hasChildren()) {
				leaves.add(entry);
			}
		}
		return leaves;
	}
}
