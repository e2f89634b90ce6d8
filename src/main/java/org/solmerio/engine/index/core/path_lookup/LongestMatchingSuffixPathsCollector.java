package org.solmerio.engine.index.core.path_lookup;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Collector class that keeps track of the longest suffix match for reverse normalized paths.
 */
class LongestMatchingSuffixPathsCollector {

	/**
	 * The (reverse normalized) path that is looked up, and which this collector collects paths that are suffix-matching
	 * that one.
	 */
	private final String fullNormalizedPathReversed;

	/**
	 * The paths (possibly multiple) with the longest suffix of the path we are looking up. They are the best projection
	 * of the original path we are looking up.
	 */
	private final List<String> matchingPathsWithLongestSuffix = new ArrayList<>();

	/**
	 * The length of the longest suffix that is matching the one we are looking up.
	 */
	private int currentLongestMatchingPrefixLength = -1;

	/**
	 * Creates the collector by the (reverse normalized) path it collects for.
	 */
	protected LongestMatchingSuffixPathsCollector(String fullNormalizedPathReversed) {
		// Every path passed to collectPath must be reversed and normalized the same way, or prefix
		// lengths cannot be compared.
		this.fullNormalizedPathReversed = fullNormalizedPathReversed;
	}

	/**
	 * Performs suffix matching with the tracked full reversed path and the given one (by matching their prefix). If
	 * the match is at least as long as the best one so far, records the associated original paths.
	 *
	 * @param normalizedPathReversed
	 *            the reverse normalized path, for which we collect the suffix which it is matching with the tracked path
	 * @param originalPaths
	 *            the original path to the normalized one (may contain multiple paths, if not resource-unique)
	 * @return true if collecting can stop because the given path matches worse than the ones collected so far, false
	 *         otherwise
	 */
	protected boolean collectPath(String normalizedPathReversed, List<String> originalPaths) {
		// Both paths are reversed, so their common prefix is the common suffix of the original
		// paths.
		int newMatchingPrefixLength = PathLookupUtils.getLongestMatchingPathPrefixLength(fullNormalizedPathReversed,
				normalizedPathReversed);

		// exit condition (on purpose): there is no overlap at all, i.e., not even a file name. we can break here, if
		// that should ever happen, although we might be having collected useful results
		if (newMatchingPrefixLength == 0) {
			// only exit if we already got a match
			return currentLongestMatchingPrefixLength != -1;
		}

		// if we found a better match than before, then replace the paths, but don't exit yet
		if (isBetterPrefixMatchThan(newMatchingPrefixLength, currentLongestMatchingPrefixLength)) {
			// A strictly longer match drops all earlier candidates.
			currentLongestMatchingPrefixLength = newMatchingPrefixLength;
			matchingPathsWithLongestSuffix.clear();
			matchingPathsWithLongestSuffix.addAll(originalPaths);
			// don't break
			return false;
		}

		// on the same level: record and let's try to find a longer one
		if (currentLongestMatchingPrefixLength == newMatchingPrefixLength) {
			// Equal-length matches accumulate. Paths repeated across calls are not deduplicated.
			matchingPathsWithLongestSuffix.addAll(originalPaths);
			// don't break
			return false;
		}

		// on this path the match is shorter than the one we found before
		return true;
	}

	/**
	 * Returns the suffix matches for the given path, if any were found. In addition, the full given path is turned into
	 * a version that only contains the suffix of it that was matching - in other words what this algorithm considered
	 * as the matching part. All returned matches need to contain that suffix in their path.
	 */
	protected Optional<Pair<String, List<String>>> getLookupResult(String path) {
		// A length of 0 is never recorded, because collectPath returns early on it. So this is the
		// same as nothing having been collected (-1).
		if (currentLongestMatchingPrefixLength < 1) {
			return Optional.empty();
		}

		// in case multiple different stored paths match the ending here, we pick only the unique files
		// paths, if one was found
		// e.g., if the unknown path is "a/foo.java", but the stored paths are "src/a/foo.java" and "src/foo.java",
		// then the suffix of "foo.java" does match both end, but only one is an exact file match
		// and files with the same name, we can merge.
		if (matchingPathsWithLongestSuffix.size() > 1) {
			// there must be at least two files in the path to be able to clean up
			boolean matchedFullPathHasFiles = !PathLookupUtils
					.isOnlyFileName(StringUtils.stripSuffix(fullNormalizedPathReversed, UniformPathUtils.SEPARATOR));
			// True when the matched part is a single file name. Only then are candidates that are
			// not just a file name removed.
			boolean matchingPathHasFiles = PathLookupUtils
					.isOnlyFileName(fullNormalizedPathReversed.substring(0, currentLongestMatchingPrefixLength));

			if (matchedFullPathHasFiles && matchingPathHasFiles) {
				// prefer file names
				matchingPathsWithLongestSuffix.removeIf(Predicate.not(PathLookupUtils::isOnlyFileName));
			}
		}

		// no matches (can happen due to filtering for file names in a previous step)
		if (matchingPathsWithLongestSuffix.isEmpty()) {
			return Optional.empty();
		}

		// transform the found suffix back to the path that matched from the actual path we were looking up
		String pathWithoutLeadingSlash = StringUtils.stripPrefix(path, UniformPathUtils.SEPARATOR);

		// The matched length is measured on the normalized path but applied to the original one.
		// For "/old/foo/bar/baz.txt" and length 15, substring(19 - 15) gives "foo/bar/baz.txt".
		String matchedNonNormalizedPath = pathWithoutLeadingSlash
				.substring(pathWithoutLeadingSlash.length() - currentLongestMatchingPrefixLength);
		return Optional.of(new Pair<>(matchedNonNormalizedPath, matchingPathsWithLongestSuffix));
	}

	/**
	 * -1 means nothing recorded yet, so any positive length wins.
	 */
	private static boolean isBetterPrefixMatchThan(int newMatchingPrefixLength, int longestMatchingPrefixLength) {
		if (longestMatchingPrefixLength == -1) {
			// first we found
			return true;
		}

		// needs to be longer than the last prefix
		return newMatchingPrefixLength > longestMatchingPrefixLength;
	}

}
