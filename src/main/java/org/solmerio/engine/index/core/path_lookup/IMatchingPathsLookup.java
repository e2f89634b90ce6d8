package org.solmerio.engine.index.core.path_lookup;

import com.melnevo.index.report.coverage.PathMatchingPlausibilityCheck;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Common interface for matching path lookups.
 */
public interface IMatchingPathsLookup {

	/** The logger. */
	Logger LOGGER = LogManager.getLogger();

	/**
	 * Matching algorithm #1: performs a lookup on the uniform paths by the given path suffix. I.o.w., this only returns
	 * any matches that have the full path suffix matching from the end of their path.
	 *
	 * The lookup is performed case-sensitive.
	 */
	List<String> lookupSuffix(String suffix);

	/**
	 * Matching algorithm #2: performs a path lookup on the uniform paths using the path with the longest matching file
	 * path part as the base path plus the rest of the given path as its suffix. Using this lookup we find longest full
	 * suffix and then transform it back to an actual path and its matching entries.
	 *
	 * Example:
	 *
	 * <code>
	 * - path to look up: "old/foo/bar/baz.txt"
	 * - one matching path entry: "src/foo/bar/baz.txt"
	 * </code>
	 *
	 * In this case, we would take the matching path "foo/bar/baz.txt" and "old" as the suffix from the path to look up.
	 * We would therefore find "src/foo/bar/baz.txt" as a matching uniform path as result and additionally return
	 * "foo/bar/baz.txt" as the path prefix that matched and was found in the original path to look up.
	 *
	 * Note that the lookup is performed case-sensitive and be aware of the slow slow worst-case performance (O(n * m),
	 * where n is the number of paths in the lookup map, and m is the path size.
	 *
	 * This algorithm does not perform any plausibility checks. For that, use
	 * {@link #lookupBestPath(String, PathMatchingPlausibilityCheck)}.
	 *
	 * If only one uniform path was found as a match it will be returned. In case multiple uniform paths were found, then
	 * we use some best effort to reduce the list of results. Different files ending in the same name will always be
	 * kept, but files with same name will be deduplicated.
	 *
	 * See also the active plausibility check below.
	 */
	Optional<Pair<String, List<String>>> lookupPath(String path);

	/**
	 * Performs the same lookup as {@link #lookupPath(String)} but also uses a plausibility check. See
	 * {@link PathMatchingPlausibilityCheck} for details.
	 */
	Optional<String> lookupBestPath(String path);

	/**
	 * Same method as {@link #lookupBestPath(String)} with an optional plausibility check on name-only matches.
	 */
	Optional<String> lookupBestPath(String path, PathMatchingPlausibilityCheck plausibilityCheck);

	/**
	 * Matching algorithm #3: performs a lookup on the uniform paths using {@link #lookupPath(String)}. In contrast to
	 * that method this method allows returning more than one path, if no unambiguous best path can be found. In the
	 * (mis)configuration that uniform paths of an index always contain the complete path in the repository, this method
	 * indeed cannot find ambiguous results. In the case that uniform paths can be truncated a path can be ambiguous. A
	 * clear indication for mis-configurations is therefore, if a warning for ambiguous paths is logged from table
	 * "mapping" result "format" for a coverage import.
	 * @param path
	 *            the path for which a match is searched for.
	 * @return all (may contain more than 1) matches.
	 */
	Collection<String> lookupAllPaths(String path);
}
