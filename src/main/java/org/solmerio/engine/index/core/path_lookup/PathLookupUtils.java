package org.solmerio.engine.index.core.path_lookup;

import com.melnevo.index.report.coverage.PathMatchingPlausibilityCheck;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for path transformations for path lookup.
 */
public class PathLookupUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Returns the score as defined in {@link IPathLookup} */
	/* package */ static double getScore(String match, String suffix) {
		// Ratio of segments in the common suffix to segments in the match. For example, suffix
		// "a/Foo.java" (2) against match "src/a/Foo.java" (3) gives about 0.67. A full match gives
		// 1.0.
		return (double) UniformPathUtils.splitPath(suffix).length / UniformPathUtils.splitPath(match).length;
	}

	/**
	 * Normal form of the path, defined by {@link UniformPathUtils#cleanPath},
	 * lowercase all characters, and reverse the path.
	 * <p>
	 * The leading {@link UniformPathUtils#SEPARATOR} is enforced.
	 */
	public static String normalizeAndReversePathEnsureEnding(String path) {
		return StringUtils.ensureEndsWith(normalizeAndReversePath(path), UniformPathUtils.SEPARATOR);
	}

	/**
	 * Normal form of the path, defined by {@link UniformPathUtils#cleanPath},
	 * lowercase all characters, and reverse the path.
	 */
	/* package */ static String normalizeAndReversePath(String path) {
		CCSMAssert.isNotNull(path);
		// Order matters. Lowercasing makes lookups case-insensitive, and separators are unified
		// before cleaning. Reversing comes last and puts the file name first, so a Trie prefix
		// search works as a suffix search.
		return StringUtils.reverse(UniformPathUtils.cleanPath(UniformPathUtils.normalizeAllSeparators(
				path.toLowerCase())));
	}

	/**
	 * @param path to remove leading slash from
	 */
	public static String stripLeadingSlash(String path) {
		return StringUtils.stripPrefix(path,
				UniformPathUtils.SEPARATOR);
	}

	/**
	 * Determines the plausible and highest scoring match for the given session path.
	 * 
	 * @param path               from the loaded session
	 * @param lookupResult       from the path look-up
	 * @param plausibilityCheck  used to filter out implausible paths
	 * @param pathSuffixSizeRatioThreshold defines which known paths are considered for a given report path
	 * @return the path from the lookup result which is the most plausible match for the session path
	 */
	/* package */ static Optional<String> determinePlausibleAndHighestScoringMatch(String path,
			Pair<String, List<String>> lookupResult, PathMatchingPlausibilityCheck plausibilityCheck,
			double pathSuffixSizeRatioThreshold) {
		// Stops before filtering when there is nothing to filter.
		if (CollectionUtils.isNullOrEmpty(lookupResult.getSecond())) {
			return Optional.empty();
		}
		// This replaces the caller's candidate list in place, so scoring below sees only plausible
		// paths.
		filterImplausiblePaths(path, plausibilityCheck, lookupResult);
		return determineHighestScoringMatch(path, lookupResult, pathSuffixSizeRatioThreshold);
	}

	/* package */ static int getLongestMatchingPathPrefixLength(String normalizedPathReversed,
			String reversedPathToMatch) {
		// Returns the index of the last separator inside the common prefix of two reversed paths.
		// A mismatch inside a segment falls back to the previous separator. For "avaj.oof/a/"
		// against "avaj.oof/b/" the result is 8; against "avaj.oof/a/crs/" it is 10. With no
		// shared separator, the result is 0.
		int lastSeparatorIndex = 0;

		for (int i = 0; i < Math.min(normalizedPathReversed.length(), reversedPathToMatch.length()); i++) {
			char firstChar = normalizedPathReversed.charAt(i);
			char secondChar = reversedPathToMatch.charAt(i);

			if (secondChar != firstChar) {
				break;
			}

			if (firstChar == UniformPathUtils.SEPARATOR_CHAR) {
				lastSeparatorIndex = i;
			}
		}
		return lastSeparatorIndex;
	}

	/**
	 * Determine the highest scoring known path from the given path lookup
	 *
	 * @param pathFromReport     any path which could have been reported
	 * @param lookupResult       from the path look-up.
	 * @param pathSuffixSizeRatioThreshold defines which known paths are considered for a given report path
	 * @return the highest scoring match
	 */
	/* package */ static Optional<String> determineHighestScoringMatch(String pathFromReport,
			Pair<String, List<String>> lookupResult, double pathSuffixSizeRatioThreshold) {
		List<String> possiblePaths = lookupResult.getSecond();
		// The plausibility filter may have emptied the list.
		if (possiblePaths.isEmpty()) {
			return Optional.empty();
		}
		String matchWithMinEditDistance = getPathWithMinEditDistance(pathFromReport, possiblePaths);

		String suffix = UniformPathUtils.normalizeAllSeparators(lookupResult.getFirst());

		// A score equal to the threshold is rejected too. With threshold 0, any non-empty suffix
		// passes.
		double score = getScore(matchWithMinEditDistance, suffix);
		if (score <= pathSuffixSizeRatioThreshold) {
			LOGGER.warn("Ignoring weak path matching '" + matchWithMinEditDistance + "' for report path '"
					+ pathFromReport
					+ "' as common suffix '" + suffix + "' is too small in relation to match");

			return Optional.empty();
		}

		// Only the first two candidates are logged. The edit-distance pick is returned either way.
		if (possiblePaths.size() > 1) {
			LOGGER.warn("There are at least two possible, plausible matches for path '" + pathFromReport + "':\n"
					+ StringUtils.concat(possiblePaths.subList(0, 2), "\n")
					+ "\nChoosing the first one due to a smaller edit distance.\n");
			return Optional.of(matchWithMinEditDistance);
		}
		return Optional.of(matchWithMinEditDistance);
	}

	/**
	 * Returns the path from a list of paths which has the minimum edit distance to
	 * the given path.
	 *
	 * @param pathFromReport any path which could have been reported
	 * @param possiblePaths a list of paths which match the given path
	 *
	 * @return the most plausible match
	 */
	private static String getPathWithMinEditDistance(String pathFromReport, List<String> possiblePaths) {
		String matchWithMinEditDistance = possiblePaths.get(0);

		// A single candidate is returned without computing any edit distance.
		if (possiblePaths.size() > 1) {
			matchWithMinEditDistance = possiblePaths.stream()
					.min(Comparator.comparingInt(
							uniformPath -> StringUtils.editDistance(uniformPath, pathFromReport)))
					.get();
		}

		return matchWithMinEditDistance;
	}

	/* package */ static boolean isOnlyFileName(String path) {
		return path.indexOf(UniformPathUtils.SEPARATOR_CHAR) < 0;
	}

	/* package */ static float readPathLookupThresholdProperty() {
		// A value that is not a number makes parseFloat throw NumberFormatException.
		return Float.parseFloat(System.getProperty("com.melnevo.path-lookup.suffix-threshold", "0"));
	}

	/**
	 * Filters out all implausible paths for the given path from the report.
	 *
	 * @param pathFromReport any path which could have been reported
	 * @param plausibilityCheck used to filter out implausible paths
	 * @param lookupResult result of the path lookup
	 */
	public static void filterImplausiblePaths(String pathFromReport,
			PathMatchingPlausibilityCheck plausibilityCheck, Pair<String, List<String>> lookupResult) {
		// A null check keeps every candidate.
		if (plausibilityCheck == null) {
			return;
		}

		List<String> filteredPaths = lookupResult.getSecond().stream()
				.filter(possiblePath -> plausibilityCheck.check(possiblePath, pathFromReport)).collect(Collectors.toList());

		if (filteredPaths.isEmpty()) {
			LOGGER.warn("There are no known valid paths which passed the plausibility check for report path "
					+ pathFromReport);
		}

		// An empty list is still set, and it later leads to an empty result.
		lookupResult.setSecond(filteredPaths);
	}

}
