package org.solmerio.engine.index.resource.metrics.architecture;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Helper class for dealing with architecture artifacts. */
public class ArchitectureMetricsUtils {

	/** Artifacts corresponding to architecture elements are located under this root path. */
	public static final String ROOT_PATH_TO_ARCHITECTURES = "-architectures-";

	/**
	 * Paths to artifacts that represent architecture elements contain this segment, followed by the path to the
	 * represented architecture-free resource. The sub-path preceding this segment therefore represents the path within
	 * the architecture.
	 */
	private static final String COMPONENT_TO_FILE_SEGMENT = "-src-";

	/** {@link #COMPONENT_TO_FILE_SEGMENT} preceded and followed by slash. */
	public static final String COMPONENT_TO_FILE_SEPARATOR = "/" + COMPONENT_TO_FILE_SEGMENT + "/";

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns whether the given path string is the path to an architecture artifact */
	public static boolean isArchitectureArtifactPath(String uniformPath) {
		// Plain prefix test with no slash check, so any string that begins with the root literal
		// counts, the root itself included.
		return uniformPath.startsWith(ROOT_PATH_TO_ARCHITECTURES);
	}

	/**
	 * Returns whether the given path string is the architecture root path, e.g., "-architectures-" or
	 * "-architectures-/"
	 */
	public static boolean isArchitectureRootPath(String uniformPath) {
		// A trailing slash is stripped first, so "-architectures-" and "-architectures-/" both
		// match while any deeper path does not.
		return StringUtils.stripSuffix(uniformPath, "/").equals(ROOT_PATH_TO_ARCHITECTURES);
	}

	/**
	 * If the given path is an artifact path, removes the {@link #ROOT_PATH_TO_ARCHITECTURES} from the path.
	 * Additionally, removes the architecture structure, i.e., removes everything before (after the first occurrence of)
	 * {@link #COMPONENT_TO_FILE_SEGMENT}.
	 * <p>
	 * An example input and output for this method is "-architectures-/A/B1-B2-*.java<-sep->/src/B1/B2/X.java".
	 */
	public static String removeArchitecturePathPrefix(String uniformPath) {
		// A path ending in the separator has nothing after it, so it is returned unchanged rather
		// than as an empty path.
		if (uniformPath.endsWith(COMPONENT_TO_FILE_SEPARATOR)) {
			return uniformPath;
		}

		// Splits at the first occurrence only. For example,
		// "-architectures-/m/-src-/a/-src-/X.java" yields "a/-src-/X.java".
		String pathWithoutArchitecturePrefix = getPathAfterSeparator(uniformPath, COMPONENT_TO_FILE_SEPARATOR);
		if (pathWithoutArchitecturePrefix != null) {
			return pathWithoutArchitecturePrefix;
		}

		// Paths without the separator, such as ordinary source paths, come back as given.
		return uniformPath;
	}

	/**
	 * If the given path is an artifact path, removes the {@link #ROOT_PATH_TO_ARCHITECTURES} from the path.
	 * Additionally, removes the architecture structure, i.e., removes everything including the first segment equal to
	 * {@value #COMPONENT_TO_FILE_SEGMENT}.
	 *
	 * @see #removeArchitecturePathPrefix(String)
	 */
	public static UniformPath removeArchitecturePathPrefix(UniformPath uniformPath) {
		if (!uniformPath.isArchitecturePath()) {
			return uniformPath;
		}
		// The remainder after the first whole segment "-src-" is re-rooted at the code root. The
		// string overload instead searches for "/-src-/".
		return UniformPath.codeRoot().resolve(uniformPath.getSubPathAfter(COMPONENT_TO_FILE_SEGMENT));
	}

	/**
	 * Helper to get the path after a given separator char.
	 *
	 * @param uniformPath
	 *            The whole path.
	 * @param separator
	 *            The separator to look for. Has to exist in param uniformPath (otherwise null is returned).
	 */
	private static String getPathAfterSeparator(String uniformPath, String separator) {
		// Null signals that the separator does not occur at all.
		int separatorIndex = uniformPath.indexOf(separator);
		if (separatorIndex != -1) {
			return uniformPath.substring(separatorIndex + separator.length());
		}

		return null;
	}

	/**
	 * Returns the path that represents a source file. It depends both on the current component path as well as the path
	 * to the source file.
	 */
	public static String getCombinedPath(String currentComponentPath, String srcFilePath) {
		// "-architectures-/m/c" and "src/X.java" give "-architectures-/m/c/-src-/src/X.java",
		// which is the form that removeArchitecturePathPrefix takes apart again.
		return currentComponentPath + COMPONENT_TO_FILE_SEPARATOR + srcFilePath;
	}

	/**
	 * Returns all recursive mappings below the given architecture path.
	 *
	 * @param architecturePath
	 *            an architecture path string, e.g., "-architectures-/pathToModel/component"
	 *
	 * @return A map from uniform paths to architecture paths. This contains one uniform path to architecture path
	 *         mapping for every detail mapping to or in the given architecture.
	 */
	public static Map<String, String> getRecursivePathMappings(
			MetricsToArchitectureMetricsMappingIndex metricsToArchMappingIndex, String architecturePath)
			throws StorageException {

		List<String> mappings = metricsToArchMappingIndex.getMappingsStartingWith(architecturePath);

		Map<String, String> result = new HashMap<>();
		for (String mapping : mappings) {
			// Keys found by this scan start with the architecture path, so index 0 is that path
			// and index 1 the source path.
			String[] splitResult = MetricsToArchitectureMetricsMappingIndex.splitMapping(mapping);
			String uniformPath = splitResult[1];
			String architectureMappingPath = splitResult[0];

			// Placeholder entries that stand for components without mapped files add no source
			// path.
			if (architectureMappingPath.endsWith(MetricsToArchitectureMetricsMappingIndex.NO_MAPPINGS)) {
				continue;
			}

			// When a source path appears under several architecture paths, the later mapping
			// replaces the earlier one, which is only logged.
			String oldValue = result.put(uniformPath, architectureMappingPath);
			if (oldValue != null) {
				LOGGER.warn("Duplicate architecture path for source path "
						+ removeArchitecturePathPrefix(architectureMappingPath) + ": [" + oldValue + ", "
						+ architectureMappingPath + "]");
			}
		}
		return result;
	}

	/**
	 * Returns all source paths directly or indirectly mapped to or in a given architecture path. If nothing is mapped,
	 * returns the source path contained in the architecture path, or an empty set if there is none.
	 */
	public static Set<String> getLeafPaths(MetricsToArchitectureMetricsMappingIndex mappingIndex,
			String architecturePath) throws StorageException {

		List<String> mappings = mappingIndex.getMappingsStartingWith(architecturePath);
		Set<String> mappedUniformPaths = new HashSet<>();
		for (String mapping : mappings) {
			// Duplicate source paths collapse in the set.
			String uniformPath = MetricsToArchitectureMetricsMappingIndex.splitMapping(mapping)[1];
			mappedUniformPaths.add(uniformPath);
		}

		// if the architecture path maps to or in nothing, return the part after "-src-" as leaf or empty set as
		// it has no valid architecture mapping
		if (mappedUniformPaths.isEmpty()) {
			// With nothing stored, a path that already names a single file below a component
			// yields just that file's source path.
			if (architecturePath.contains(COMPONENT_TO_FILE_SEPARATOR)) {
				String uniformPath = removeArchitecturePathPrefix(architecturePath);
				return CollectionUtils.asHashSet(uniformPath);
			} else {
				return CollectionUtils.emptySet();
			}
		}
		return mappedUniformPaths;
	}

	/**
	 * Returns all architecture-free source paths mapped to the current resource:
	 * <ul>
	 * <li>If the given path is a source code path: Returns a set with the source code path as single entry.</li>
	 * <li>If the given path is an architecture path: Returns all resources directly or indirectly mapped to this node.
	 * </li>
	 * </ul>
	 */
	public static Set<String> getArchitectureFreeSourcePaths(String uniformPath,
			ProjectStorageSystem projectStorageSystem, HistoryAccessOption accessOption) throws StorageException {
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			// The index is opened with the given history option on every call.
			MetricsToArchitectureMetricsMappingIndex mappingIndex = projectStorageSystem.openProjectIndex(
					MetricsToArchitectureMetricsMappingIndex.class, accessOption);
			return ArchitectureMetricsUtils.getLeafPaths(mappingIndex, uniformPath);
		} else {
			return CollectionUtils.asHashSet(uniformPath);
		}
	}

	/**
	 * Creates a predicate that checks whether a given path is contained in the specified directory or component scope,
	 * optionally using an index to resolve architecture mappings.
	 *
	 * @param checkContainmentIn
	 *            The path defining the scope. May be compounded architecture scope, or undefined (null), in which case
	 *            all files are contained.
	 * @param mappingIndex
	 *            The index used to resolve files in architecture scopes.
	 */
	public static Predicate<String> createContainmentChecker(@Nullable UniformPath checkContainmentIn,
			MetricsToArchitectureMetricsMappingIndex mappingIndex) throws StorageException {
		if (checkContainmentIn == null) {
			// Without a scope, every path is contained.
			return path -> true;
		}

		String containmentPathString = checkContainmentIn.toString();
		if (checkContainmentIn.isArchitecturePath()) {
			// Leaf paths are resolved once, so the predicate reflects the index as it was at
			// creation.
			Set<String> containedPaths = getLeafPaths(mappingIndex, containmentPathString);
			return containedPaths::contains;
		} else {
			String directoryPrefix = containmentPathString.isEmpty() || containmentPathString.endsWith("/")
					? containmentPathString
					: containmentPathString + "/";
			return path -> path.equals(containmentPathString) || path.startsWith(directoryPrefix);
		}
	}

}
