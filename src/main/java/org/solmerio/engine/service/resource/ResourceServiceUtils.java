package org.solmerio.engine.service.resource;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Helpers shared by the resource services. */
public class ResourceServiceUtils {

	/**
	 * Opens the content index holding the element at the given path. Architecture paths are read from the content of
	 * the file they represent.
	 */
	public static TokenElementIndex openContentIndex(String uniformPath, HistoryAccessOption historyAccessOption,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		return IndexUtils.openTokenElementIndex(projectStorageSystem, historyAccessOption);
	}

	/** See {@link #openContentIndex(String, HistoryAccessOption, ProjectStorageSystem)}. */
	public static TokenElementIndex openContentIndex(UniformPath uniformPath, HistoryAccessOption historyAccessOption,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		return openContentIndex(uniformPath.toString(), historyAccessOption, projectStorageSystem);
	}

	/**
	 * Resolves the given path to the one element it stands for: an architecture path is mapped (through the mapping
	 * index) to the path of the file it represents, any other path stands for itself. Empty if an architecture path
	 * maps to no file or to more than one.
	 */
	public static Optional<String> resolveUniqueArchitectureElementPath(String uniformPath,
			MetricsToArchitectureMetricsMappingIndex mappingIndex) throws StorageException {
		if (!ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return Optional.of(uniformPath);
		}
		List<String> mappings = mappingIndex
				.getMappingsStartingWith(uniformPath + MetricsToArchitectureMetricsMappingIndex.SEPARATOR);
		if (mappings.size() != 1) {
			return Optional.empty();
		}
		return Optional.of(MetricsToArchitectureMetricsMappingIndex.splitMapping(mappings.get(0))[1]);
	}

	/** Creates an entry without metric values for the given path. */
	public static MetricDirectoryEntry createEmptyMetricDirectoryEntry(UniformPath uniformPath) {
		return new MetricDirectoryEntry(uniformPath.toString(), 0);
	}

	/**
	 * Returns the prefix that selects the given path and everything below it: for a container (directory) the path
	 * with a trailing slash, so that "src/a" does not select "src/ab", otherwise the path itself.
	 */
	public static String getUniformPathPrefixContainerAware(ContainerIndex containerIndex, String uniformPath)
			throws StorageException {
		if (StringUtils.isEmpty(uniformPath) || uniformPath.endsWith("/")
				|| containerIndex.getValue(uniformPath) == null) {
			return uniformPath;
		}
		return uniformPath + "/";
	}

	/**
	 * Makes the values of the entry (and of its children) match the schema: missing trailing values are filled with
	 * the defaults of their value types, surplus ones are dropped.
	 */
	public static void adjustSchemaEntries(MetricDirectorySchema schema, MetricDirectoryEntry entry) {
		entry.setValues(adjustValues(schema, entry.getValues()));
		for (Map.Entry<String, Object[]> child : entry.getChildMetricsMap().entrySet()) {
			entry.setChildMetrics(child.getKey(), adjustValues(schema, child.getValue()));
		}
	}

	/** Returns the values sized to the schema. */
	private static Object[] adjustValues(MetricDirectorySchema schema, Object[] values) {
		if (values == null) {
			values = new Object[0];
		}
		if (values.length == schema.size()) {
			return values;
		}
		Object[] adjusted = Arrays.copyOf(values, schema.size());
		for (int i = values.length; i < adjusted.length; i++) {
			adjusted[i] = schema.getEntry(i).getValueType().getDefaultValue();
		}
		return adjusted;
	}
}
