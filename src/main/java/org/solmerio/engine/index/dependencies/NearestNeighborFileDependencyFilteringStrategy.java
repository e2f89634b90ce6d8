package org.solmerio.engine.index.dependencies;

import java.util.Collection;
import java.util.Collections;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This filters only the dependency which is closest to the source file in the directory structure.
 */
public class NearestNeighborFileDependencyFilteringStrategy implements IFileDependencyFilteringStrategy {

	/** {@inheritDoc} */
	@Override
	public Collection<String> filterDependencies(String sourceFile,
			Collection<String> filePaths,
			TypeLookupEnvironmentFactory typeLookupEnvironmentFactory) {
		// An empty input returns early, so getNearestPath never sees an empty collection and its
		// assertion holds.
		if (filePaths.isEmpty()) {
			return Collections.emptyList();
		}

		// At most one path survives the filter.
		return Collections.singleton(getNearestPath(sourceFile, filePaths));
	}

	/**
	 * Find the path of the closest element in a collection of uniform paths
	 * relative to a given uniform path.
	 * 
	 * @param uniformPath
	 *            reference for comparison
	 * @param paths
	 *            collection of paths from which the nearest one should be
	 *            returned (must not be empty)
	 * @return the closest path of the collection to the given uniform path
	 */
	public static String getNearestPath(String uniformPath,
			Collection<String> paths) {
		CCSMAssert.isFalse(paths.isEmpty(), "Paths must not be empty");

		// The source file itself is always nearest.
		if (paths.contains(uniformPath)) {
			return uniformPath;
		}

		if (paths.size() == 1) {
			return CollectionUtils.getAny(paths);
		}

		String nearestPath = null;
		int minDistance = Integer.MAX_VALUE;

		for (String path : paths) {
			int distance = getDistance(uniformPath, path);
			// Strict comparison: on equal distances the first path in the collection's iteration
			// order is kept.
			if (distance < minDistance) {
				minDistance = distance;
				nearestPath = path;
			}
		}

		CCSMAssert.isNotNull(nearestPath);

		return nearestPath;
	}

	/** Returns the distance between to paths in a directory structure. */
	private static int getDistance(String uniformPath1, String uniformPath2) {
		String[] parts1 = UniformPathUtils.splitPath(uniformPath1);
		String[] parts2 = UniformPathUtils.splitPath(uniformPath2);

		int common = 0;

		for (int i = 0; i < parts1.length && i < parts2.length; i++) {
			if (parts1[i].equals(parts2[i])) {
				common++;
			} else {
				break;
			}
		}

		// Number of steps up to the common prefix plus steps down; e.g. "a/b/c.java" and
		// "a/d/e.java" share one part, giving 3 + 3 - 2 = 4.
		return parts1.length + parts2.length - 2 * common;
	}
}
