package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.resource.metrics.IMetricSchemaRetriever;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.tests.TestExecutionPathIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Reads the metrics of test executions. With partitions given, only the test executions that have a result in one of
 * them (according to the {@link TestExecutionPathIndex}) are returned, as entries and in the child metrics of the
 * directory entries.
 */
public class TestMetricRetrievalStrategy extends IndexBasedMetricRetrievalStrategy {

	/** Stands for all partitions: nothing is filtered. */
	public static final Set<String> DEFAULT_ALL_PARTITIONS = Collections.emptySet();

	/** The partitions to keep, empty for all. */
	private final Set<String> partitions;

	/** Constructor. */
	public TestMetricRetrievalStrategy(String directoryIndexName, IMetricSchemaRetriever schemaRetriever,
			ProjectStorageSystem projectStorageSystem, @Nullable Set<String> partitions) {
		super(directoryIndexName, schemaRetriever, projectStorageSystem);
		if (partitions == null) {
			partitions = DEFAULT_ALL_PARTITIONS;
		}
		this.partitions = partitions;
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPaths,
			HistoryAccessOption historyAccessOption) throws StorageException {
		List<MetricDirectoryEntry> entries = super.getMetricDirectoryEntries(uniformPaths, historyAccessOption);
		if (partitions.isEmpty()) {
			return entries;
		}
		TestExecutionPathIndex pathIndex = projectStorageSystem.openProjectIndex(TestExecutionPathIndex.class,
				historyAccessOption);
		Set<String> paths = new HashSet<>();
		for (MetricDirectoryEntry entry : entries) {
			paths.add(entry.getUniformPath());
			paths.addAll(entry.getChildMetricsMap().keySet());
		}
		Map<String, Map<String, byte[]>> existing = pathIndex.getValues(partitions, paths);
		List<MetricDirectoryEntry> filtered = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			if (!entry.hasChildren()) {
				if (isInPartitions(existing, entry.getUniformPath())) {
					filtered.add(entry);
				}
				continue;
			}
			MetricDirectoryEntry filteredEntry = new MetricDirectoryEntry(entry.getUniformPath(), entry.getValues());
			for (Map.Entry<String, Object[]> child : entry.getChildMetricsMap().entrySet()) {
				// Sub-directories stay; their own entries are filtered in turn.
				if (isInPartitions(existing, child.getKey()) || hasChildDirectory(entries, child.getKey())) {
					filteredEntry.setChildMetrics(child.getKey(), child.getValue());
				}
			}
			filtered.add(filteredEntry);
		}
		return filtered;
	}

	@Override
	public IMetricDirectoryEntryRetriever getMetricDirectoryEntryRetriever(HistoryAccessOption historyAccessOption) {
		IMetricDirectoryEntryRetriever retriever = super.getMetricDirectoryEntryRetriever(historyAccessOption);
		if (partitions.isEmpty()) {
			return retriever;
		}
		return uniformPath -> {
			MetricDirectoryEntry entry = retriever.getMetricDirectoryEntry(uniformPath);
			if (entry == null) {
				return entry;
			}
			if (entry.hasChildren()) {
				Map<String, Map<String, byte[]>> existingChildren = projectStorageSystem
						.openProjectIndex(TestExecutionPathIndex.class, historyAccessOption)
						.getValues(partitions, entry.getChildMetricsMap().keySet());
				MetricDirectoryEntry filteredEntry = new MetricDirectoryEntry(entry.getUniformPath(),
						entry.getValues());
				for (Map.Entry<String, Object[]> child : entry.getChildMetricsMap().entrySet()) {
					// Sub-directories stay; their own entries are filtered in turn.
					if (isInPartitions(existingChildren, child.getKey())) {
						filteredEntry.setChildMetrics(child.getKey(), child.getValue());
						continue;
					}
					MetricDirectoryEntry childEntry = retriever.getMetricDirectoryEntry(child.getKey());
					if (childEntry != null && childEntry.hasChildren()) {
						filteredEntry.setChildMetrics(child.getKey(), child.getValue());
					}
				}
				return filteredEntry;
			}
			Map<String, Map<String, byte[]>> existing = projectStorageSystem
					.openProjectIndex(TestExecutionPathIndex.class, historyAccessOption)
					.getValues(partitions, List.of(uniformPath));
			if (isInPartitions(existing, uniformPath)) {
				return entry;
			}
			return null;
		};
	}

	/** Returns whether the test execution has a result in one of the partitions. */
	private static boolean isInPartitions(Map<String, Map<String, byte[]>> existing, String uniformPath) {
		return existing.values().stream().anyMatch(paths -> paths.containsKey(uniformPath));
	}

	/** Returns whether the path is the path of one of the directory entries. */
	private static boolean hasChildDirectory(List<MetricDirectoryEntry> entries, String uniformPath) {
		return entries.stream().anyMatch(entry -> entry.hasChildren() && entry.getUniformPath().equals(uniformPath));
	}
}
