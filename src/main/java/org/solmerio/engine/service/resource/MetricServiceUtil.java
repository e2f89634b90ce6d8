package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;

/** Helpers shared by the metric services. */
public class MetricServiceUtil {

	/**
	 * Returns the leaves (elements that are no directory) below the given directory entries: every child that is not
	 * itself one of the given directories, with its metric values, and every given entry without children.
	 */
	public static List<MetricDirectoryEntry> extractLeaves(List<MetricDirectoryEntry> entries) {
		Set<String> directories = new HashSet<>();
		for (MetricDirectoryEntry entry : entries) {
			if (entry != null && entry.hasChildren()) {
				directories.add(entry.getUniformPath());
			}
		}
		List<MetricDirectoryEntry> leaves = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (MetricDirectoryEntry entry : entries) {
			if (entry == null) {
				continue;
			}
			if (!entry.hasChildren()) {
				if (seen.add(entry.getUniformPath())) {
					leaves.add(entry);
				}
				continue;
			}
			for (Map.Entry<String, Object[]> child : entry.getChildMetricsMap().entrySet()) {
				if (!directories.contains(child.getKey()) && seen.add(child.getKey())) {
					leaves.add(new MetricDirectoryEntry(child.getKey(), child.getValue()));
				}
			}
		}
		return leaves;
	}
}
