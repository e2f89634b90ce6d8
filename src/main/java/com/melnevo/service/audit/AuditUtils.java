/*
 * Static helpers for audit code: one lists the file paths in the project's "content" index below a
 * given path, and the other two read one metric of one file from a metric directory index. The
 * string reader delegates to the number reader and turns a missing value into an empty string.
 */
package com.melnevo.service.audit;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

public class AuditUtils {

	/**
	 * Returns all sub uniform paths, i.e. all files starting with the specified path.
	 * This takes selected architectures into account.
	 */
	public static List<UniformPath> getSubUniformPaths(IStorageInfo storageInfo, HistoryAccessOption historyOption,
			UniformPath uniformPath) throws StorageException {
		ProjectStorageSystem projectStorageSystem = storageInfo.getProjectStorageSystem();
		TokenElementIndex contentIndex = projectStorageSystem.openProjectIndex(TokenElementIndex.class,
				"content", historyOption);

		String path = uniformPath.toString();

		if (!uniformPath.isArchitecturePath()) {
			// Plain paths match by string prefix on the content index keys, so "src/a" also yields
			// keys under "src/ab".
			return UniformPathCompatibilityUtil.convertCollection(contentIndex.getKeysStartingWith(path));
		}

		// filter architecture paths in order to prevent duplicate file values between components
		Set<String> sourcePaths = ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(path,
				projectStorageSystem, historyOption);
		// Architecture paths instead scan every content key and keep only those in the
		// architecture-free source path set.
		return UniformPathCompatibilityUtil
				.convertCollection(contentIndex.getAllKeys().stream().filter(sourcePaths::contains)
						.collect(Collectors.toCollection(ArrayList::new)));
	}

	public static Optional<Integer> getFileMetricValueAsNumber(String uniformPath,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema schema, String key)
			throws StorageException {

		MetricDirectoryEntry entry = metricDirectoryIndex.getMetricDirectoryEntry(uniformPath);
		int metricIndex = schema.getValuePosition(key);

		// A position of -1 means the schema has no such metric, so the result is empty rather than
		// an indexing error.
		if (metricIndex == -1) {
			return Optional.empty();
		}

		Object metricValue = entry.getValue(metricIndex);
		if (metricValue == null) {
			return Optional.empty();
		}

		// Any value that is present must be a Number; other types are rejected with an exception.
		if (!(metricValue instanceof Number value)) {
			throw new IllegalStateException("Obtained metric value not a Number.");
		}

		// Clone coverage is scaled by 100 and truncated, e.g. 0.456 becomes 45; other metrics
		// truncate via intValue, e.g. 12.9 becomes 12.
		if (key.equals("Clone Coverage")) {
			return Optional.of((int) (value.doubleValue() * 100));
		} else {
			return Optional.of(value.intValue());
		}
	}

	public static String getFileMetricValueAsString(String uniformPath, MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema schema, String key) throws StorageException {
		// An empty Optional yields "", otherwise the decimal text, e.g. "45".
		return getFileMetricValueAsNumber(uniformPath, metricDirectoryIndex, schema, key).map(String::valueOf)
				.orElse("");
	}
}
