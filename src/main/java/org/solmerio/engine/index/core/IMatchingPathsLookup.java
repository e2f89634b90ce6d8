package org.solmerio.engine.index.core;

import com.melnevo.index.report.coverage.PathMatchingPlausibilityCheck;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * An interface to lookup paths in indices.
 */
public interface IMatchingPathsLookup {

	/**
	 * Given the path, finds all paths in the index with the longest common suffix.
	 * Only returns matches where the longest common suffix is the complete filename. If no path is found,
	 * an empty Optional is returned.
	 */
	Optional<Pair<String, List<String>>> lookupPath(String path) throws StorageException;

	/**
	 * Given a path as reported by the test executor, tries to find the most likely corresponding path in the
	 * uniform path index. If no path is found, an empty Optional is returned. If the matching was successful,
	 * returns the matching path found in the index.
	 */
	Optional<String> lookupBestPath(String path) throws StorageException;

	/**
	 * Given a path as reported by the test executor, tries to find the most likely corresponding path in the
	 * uniform path index. If no path is found, an empty Optional is returned. If the matching was successful,
	 * returns the matching path found in the index.
	 * Filters out paths with the given {@code plausibilityCheck} before finding the best match.
	 */
	Optional<String> lookupBestPath(String path, PathMatchingPlausibilityCheck plausibilityCheck)
			throws StorageException;

}
