package org.solmerio.engine.index.core.path_lookup;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.melnevo.index.report.coverage.PathMatchingPlausibilityCheck;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.logging.RateLimiting;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This is the base class for {@link IProjectIndex}s that are used to find matching absolute uniform paths for any given
 * path segment.
 */
public abstract class PathLookupIndexBase extends StringIndex implements IProjectIndex, IMatchingPathsLookup {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Score calculated from the file path compared to the path in a coverage report must be higher then this number.
	 */
	protected final double pathSuffixSizeRatioThreshold;

	/**
	 * Creates a new instance with the path suffix size ratio (See {@link #pathSuffixSizeRatioThreshold}) read from a
	 * system property, defaulting to 0.
	 */
	protected PathLookupIndexBase(IStore store) {
		// A non-numeric property value makes Float.parseFloat throw when the index is constructed;
		// the default 0 rejects only matches whose score is 0 or lower.
		this(store, Float.parseFloat(System.getProperty("com.melnevo.path-lookup.suffix-threshold", "0")));
	}

	/**
	 * Creates a new instance with the given path suffix size ratio.
	 *
	 * @param pathSuffixSizeRatioThreshold Score calculated from the file path compared to the path in a coverage report
	 *                                     must be higher then this number.
	 */
	@VisibleForTesting
	protected PathLookupIndexBase(IStore store, double pathSuffixSizeRatioThreshold) {
		super(store);
		this.pathSuffixSizeRatioThreshold = pathSuffixSizeRatioThreshold;
	}

	/**
	 * Adds all the given element uniform paths to this index where the keys to look up the uniform path in this index
	 * are the respective uniform paths itself, hence the element can later be looked up in this index with exactly its
	 * uniform path.
	 */
	public void addPaths(Collection<String> uniformPaths) throws StorageException {
		PairList<String, String> pairs = new PairList<>();
		for (String uniformPath : uniformPaths) {
			// Keys are lower-cased, normalized, reversed and end in a separator, so a suffix
			// lookup becomes a prefix search; "src/Foo.java" gives the key "avaj.oof/crs/".
			String reversedPath = normalizeAndReversePathEnsureEnding(uniformPath);
			// The stored value keeps its original case and loses only a leading slash.
			pairs.add(reversedPath, stripLeadingSlash(uniformPath));
		}
		setValues(pairs);
	}

	/**
	 * Adds all the given uniform path and uniform lookup path pairs to this index, hence by looking up the uniform
	 * lookup path in this index later on the link to the uniform path will be found.
	 */
	public void addPaths(PairList<String, String> uniformPathsAndLookupStrings) throws StorageException {
		PairList<String, String> pairs = new PairList<>();
		for (Pair<String, String> uniformPathsAndLookupString : uniformPathsAndLookupStrings) {
			// In this overload the key is built from the lookup string (second), while the value
			// is the uniform path (first).
			String reversedPath = normalizeAndReversePathEnsureEnding(
					uniformPathsAndLookupString.getSecond());
			pairs.add(reversedPath, stripLeadingSlash(uniformPathsAndLookupString.getFirst()));
		}

		setValues(pairs);
	}

	/**
	 * Normalizes and reverses the given path and returns the result, while also making sure that the result ends with
	 * the {@link UniformPathUtils#SEPARATOR}.
	 */
	protected static String normalizeAndReversePathEnsureEnding(String path) {
		// The trailing separator marks the start of the original path, so the outermost directory
		// also ends at a separator in the key.
		return StringUtils.ensureEndsWith(normalizeAndReversePath(path), UniformPathUtils.SEPARATOR);
	}

	/**
	 * Normalizes and reverses the given path and returns the result.
	 */
	private static String normalizeAndReversePath(String path) {
		CCSMAssert.isNotNull(path);
		return StringUtils.reverse(UniformPathUtils.cleanPath(UniformPathUtils.normalizeAllSeparators(path.toLowerCase())));
	}

	/**
	 * Removes all the elements from this index identified by the uniform paths passed. This assumes that the uniform
	 * path lookup string is the uniform path itself, hence it will only work if
	 * {@link #addPaths(Collection)} has been used.
	 */
	public void removePaths(Collection<String> uniformPaths) throws StorageException {
		// Keys are rebuilt the way addPaths(Collection) builds them; keys made from separate
		// lookup strings are not found this way.
		removeValues(CollectionUtils.map(uniformPaths, PathLookupIndexBase::normalizeAndReversePathEnsureEnding));
	}

	/**
	 * Removes all the uniform paths from this index identified by the uniform path looked up by a specific uniform path
	 * lookup string. This requires that the uniform path and it's lookup string has been previously added to this index
	 * using the {@link #addPaths(PairList)} method, i.e. only that link is removed from this index, all other links
	 * related to this uniform path are retained.
	 */
	public void removePaths(PairList<String, String> uniformPathsAndLookupStrings) throws StorageException {

		List<String> reversedLookupStrings = CollectionUtils.map(uniformPathsAndLookupStrings.getSecondList(),
				PathLookupIndexBase::normalizeAndReversePathEnsureEnding);
		// previousValues is read position by position alongside the keys; a key is removed only
		// while it still maps to the given uniform path.
		List<String> previousValues = getValues(reversedLookupStrings);

		List<String> keysToDelete = new ArrayList<>();
		for (int i = 0; i < uniformPathsAndLookupStrings.size(); i++) {
			String revLookup = reversedLookupStrings.get(i);
			String value = previousValues.get(i);
			if (uniformPathsAndLookupStrings.getFirst(i).equals(value)) {
				keysToDelete.add(revLookup);
			}
		}
		removeValues(keysToDelete);
	}

	/**
	 * Remove leading slash if it exists, since uniform paths are stored without a leading slash.
	 */
	private static String stripLeadingSlash(String path) {
		return StringUtils.stripPrefix(path, UniformPathUtils.SEPARATOR);
	}

	/**
	 * Looks up the path in this index and returns all uniform paths stored against that path. Only the end of the path
	 * is matched, hence any uniform paths that have the same end will be returned.
	 */
	@Override
	public List<String> lookupSuffix(String suffix) {
		try {
			// No separator is appended here, so matching is by characters: the suffix "oo.java"
			// also finds "src/Foo.java".
			PairList<String, String> entries = getEntriesStartingWith(normalizeAndReversePath(suffix));
			return entries.extractSecondList();
		} catch (StorageException e) {
			LOGGER.error("StorageException while looking up UniformPaths for path suffix " + suffix, e);
			return Collections.emptyList();
		}
	}

	/**
	 * Looks up all stored paths, where the element name contains the given string (case-insensitive).
	 */
	public List<String> lookupByFileNamePart(String fileNamePart) {
		try {
			// Reads every entry; a uniform path stored under several lookup keys appears once per
			// key.
			return getAllEntries().extractSecondList().stream()
					.filter(path -> StringUtils.containsIgnoreCase(UniformPathUtils.getElementName(path), fileNamePart))
					.toList();

		} catch (StorageException e) {
			LOGGER.error("StorageException while looking up UniformPaths for path " + fileNamePart, e);
			return Collections.emptyList();
		}
	}

	@Override
	public Optional<Pair<String, List<String>>> lookupPath(String path) {
		if (path == null) {
			return Optional.empty();
		}

		// Case is kept here; lower-casing happens inside normalizeAndReversePathEnsureEnding.
		String normalizedPath = UniformPathUtils.normalizeAllSeparators(path);
		String normalizedPathReversed = normalizeAndReversePathEnsureEnding(normalizedPath);
		// ensureEndsWith guarantees a separator, so this index is at least 0.
		int firstSeparatorIndex = normalizedPathReversed.indexOf('/');
		Preconditions.checkState(firstSeparatorIndex >= 0,
				"Normalization must yield reversed path with a separator at the end.");

		// we search for all paths matching the last *full* element of the path
		// (i.e. MyClass.java)
		String reversedFileNameWithSlash = normalizedPathReversed
				.substring(0, firstSeparatorIndex + 1);

		PairList<String, String> reversedPathsAndCandidatePaths;
		try {
			// The prefix covers the whole file name plus a separator: "com/Foo.java" searches
			// "avaj.oof/", which finds "x/foo.java" but not "barfoo.java".
			reversedPathsAndCandidatePaths = getEntriesStartingWith(reversedFileNameWithSlash);
		} catch (StorageException e) {
			LOGGER.error("StorageException while looking up UniformPaths for path " + path, e);
			return Optional.empty();
		}

		LongestMatchingSuffixPathsCollector longestMatchingSuffixPathsCollector = new LongestMatchingSuffixPathsCollector(
				normalizedPathReversed);
		reversedPathsAndCandidatePaths.forEach(longestMatchingSuffixPathsCollector::collectPath);

		// The original path is passed so that the matched suffix is returned in its original case.
		return longestMatchingSuffixPathsCollector.getLookupResult(path);
	}

	@Override
	public Optional<String> lookupBestPath(String path) {
		return lookupBestPath(path, null);
	}

	@Override
	public Optional<String> lookupBestPath(String path, PathMatchingPlausibilityCheck plausibilityCheck) {

		Optional<Pair<String, List<String>>> lookupResultOptional = lookupPath(path);
		if (lookupResultOptional.isEmpty()) {
			return Optional.empty();
		}

		return determinePlausibleAndHighestScoringMatch(path, lookupResultOptional.get(), plausibilityCheck,
				pathSuffixSizeRatioThreshold);

	}

	/**
	 * Returns the best possible path match or an empty matching without any possible matches found,
	 */
	static Optional<String> determinePlausibleAndHighestScoringMatch(String path,
																	 Pair<String, List<String>> lookupResult,
																	 PathMatchingPlausibilityCheck plausibilityCheck,
																	 double pathSuffixSizeRatioThreshold) {
		if (CollectionUtils.isNullOrEmpty(lookupResult.getSecond())) {
			return Optional.empty();
		}

		// Replaces the candidate list inside lookupResult; it may become empty, and then no match
		// is returned.
		filterImplausiblePaths(path, plausibilityCheck, lookupResult);

		// If there are multiple paths that match, filter for score
		return determineHighestScoringMatch(path, lookupResult, pathSuffixSizeRatioThreshold);
	}

	/**
	 * Determines the highest scoring path match base on the given lookup result, returns an empty value if there are no
	 * paths in the lookup result.
	 */
	private static Optional<String> determineHighestScoringMatch(String pathFromReport,
																 Pair<String, List<String>> lookupResult,
																 double pathSuffixSizeRatioThreshold) {
		List<String> possiblePaths = lookupResult.getSecond();
		if (possiblePaths.isEmpty()) {
			return Optional.empty();
		}
		String match = possiblePaths.get(0);
		if (possiblePaths.size() > 1) {
			// With several candidates, the one with the smallest edit distance to the report path
			// wins.
			match = possiblePaths.stream().min(Comparator.comparingInt(uniformPath -> StringUtils.editDistance(uniformPath, pathFromReport))).get();
		}
		String suffix = UniformPathUtils.normalizeAllSeparators(lookupResult.getFirst());

		double score = getScore(match, suffix);
		// A score equal to the threshold is rejected too.
		if (score <= pathSuffixSizeRatioThreshold) {
			LOGGER.warn("Ignoring weak path matching '" + match + "' for report path '" + pathFromReport
					+ "' as common suffix '" + suffix + "' is too small in relation to match");
			return Optional.empty();
		}

		// If there are multiple matching paths, the choice is logged
		if (possiblePaths.size() > 1) {
			// Only the first two candidates are listed in the log.
			LOGGER.warn("There are at least two possible, plausible matches for path '" + pathFromReport + "':\n"
					+ StringUtils.concat(possiblePaths.subList(0, 2), "\n")
					+ "\nChoosing the first one due to a smaller edit distance.\n");
		}
		return Optional.of(match);
	}

	/**
	 * Ratio of path segments: suffix "foo/Bar.java" (2) against "src/foo/Bar.java" (3) scores
	 * 0.67.
	 */
	private static double getScore(String match, String suffix) {
		return (double) UniformPathUtils.splitPath(suffix).length / UniformPathUtils.splitPath(match).length;
	}

	public IMatchingPathsLookup createPreloadedLookup() throws StorageException {
		return PreloadedMatchingPathsLookup.createFrom(this);
	}

	public IMatchingPathsLookup createLoggingPreloadedLookup() throws StorageException {
		return createLoggingPreloadedLookup(new RateLimiting(100));
	}

	public IMatchingPathsLookup createLoggingPreloadedLookup(@NonNull RateLimiting loggingRateLimit)
			throws StorageException {
		return LoggingMatchingPathsLookup.wrap(createPreloadedLookup(), loggingRateLimit);
	}

	/**
	 * Filter out any paths if they are not deemed plausible by the given plausibility check. If no plausibility check is
	 * provided, no paths are filtered.
	 */
	protected static void filterImplausiblePaths(String pathFromReport,
												 PathMatchingPlausibilityCheck plausibilityCheck,
												 Pair<String, List<String>> lookupResult) {
		if (plausibilityCheck == null) {
			return;
		}
		List<String> filteredPaths = lookupResult.getSecond().stream().filter(possiblePath -> plausibilityCheck.check(possiblePath, pathFromReport)).collect(Collectors.toList());

		if (filteredPaths.isEmpty()) {
			LOGGER.warn("There are no known valid paths which passed the plausibility check for report path "
					+ pathFromReport);
		}

		// The caller's pair is modified in place, so later steps see only the plausible paths.
		lookupResult.setSecond(filteredPaths);
	}

	/**
	 * Helper class for collecting a list of stored paths that matches a given reverse path. When only the file name of
	 * the given path matches, stored paths that consist of the file name alone are preferred (i.e.
	 * {@code org/example/utils/Foo.java} vs. {@code Foo.java}).
	 */
	protected static class LongestMatchingSuffixPathsCollector {

		private final String fullNormalizedPathReversed;

		private final List<String> matchingPathsWithLongestSuffix = new ArrayList<>();

		/**
		 * -1 means nothing collected yet; 0 is never stored, since collectPath returns early on
		 * it.
		 */
		private int currentLongestMatchingPrefixLength = -1;

		/**
		 * Constructor
		 *
		 * @param fullNormalizedPathReversed full path to match, in reverse character order
		 */
		protected LongestMatchingSuffixPathsCollector(String fullNormalizedPathReversed) {
			this.fullNormalizedPathReversed = fullNormalizedPathReversed;
		}

		/**
		 * Collects the given path if it matches at least as long as the longest matching suffix seen so far. Returns
		 * true if the path matches worse than the already collected paths.
		 *
		 * @param normalizedPathReversed normalized reversed path
		 * @param normalizedPath         stored path (not reversed)
		 */
		protected boolean collectPath(String normalizedPathReversed, String normalizedPath) {
			int newMatchingPrefixLength = getLongestMatchingPathPrefixLength(fullNormalizedPathReversed,
					normalizedPathReversed);
			if (newMatchingPrefixLength == 0) {
				// A path without a shared full element is never collected; it counts as worse only
				// once something was collected.
				return currentLongestMatchingPrefixLength != -1;
			} else if (isBetterPrefixMatchThan(newMatchingPrefixLength, currentLongestMatchingPrefixLength)) {
				currentLongestMatchingPrefixLength = newMatchingPrefixLength;
				matchingPathsWithLongestSuffix.clear();
				matchingPathsWithLongestSuffix.add(normalizedPath);
				return false;
			} else if (currentLongestMatchingPrefixLength == newMatchingPrefixLength) {
				matchingPathsWithLongestSuffix.add(normalizedPath);
				return false;
			} else {
				return true;
			}
		}

		/**
		 * Checks if the prefixMatchLength is better than the longestMatchingPrefixLength, i.e. the new match is longer,
		 * thus referencing the more exact path when reversed.
		 *
		 * @param newMatchingPrefixLength    current prefix match length
		 * @param longestMatchingPrefixLength longest prefix match length
		 */
		private static boolean isBetterPrefixMatchThan(int newMatchingPrefixLength, int longestMatchingPrefixLength) {
			if (longestMatchingPrefixLength == -1) {
				return true;
			} else {
				return newMatchingPrefixLength > longestMatchingPrefixLength;
			}
		}

		/**
		 * Given two reversed paths, this returns the index of the last separator within their common prefix, or 0 if
		 * there is none.
		 */
		private static int getLongestMatchingPathPrefixLength(String normalizedPathReversed, String reversedPathToMatch) {
			// The index of the last shared separator equals the length of the common suffix in
			// whole elements: "avaj.oof/crs/" and "avaj.oof/rab/" share "avaj.oof/", giving 8, the
			// length of "foo.java".
			int lastSeparatorIndex = 0;
			for (int i = 0; i < Math.min(normalizedPathReversed.length(), reversedPathToMatch.length()); i++) {
				char firstChar = normalizedPathReversed.charAt(i);
				char secondChar = reversedPathToMatch.charAt(i);

				if (secondChar == firstChar) {
					if (firstChar == '/') {
						lastSeparatorIndex = i;
					}
				} else {
					break;
				}
			}
			return lastSeparatorIndex;
		}

		/**
		 * Based on the {@link #matchingPathsWithLongestSuffix}, this generates the lookup result.
		 */
		protected Optional<Pair<String, List<String>>> getLookupResult(String path) {
			// Also covers the untouched start value -1.
			if (currentLongestMatchingPrefixLength < 1) {
				// no suffix could be found
				return Optional.empty();
			}

			// Example: looking up "com/Foo.java" with candidates "Foo.java" and "org/Foo.java",
			// both matching only on "foo.java", keeps only "Foo.java".
			if (matchingPathsWithLongestSuffix.size() > 1
					&& !isOnlyFileName(
					StringUtils.stripSuffix(fullNormalizedPathReversed, UniformPathUtils.SEPARATOR))
					&& isOnlyFileName(fullNormalizedPathReversed.substring(0, currentLongestMatchingPrefixLength))) {
				/*
				 * The looked up path has directories, but only its file name matched: keep only the candidates that
				 * consist of the file name alone.
				 */
				matchingPathsWithLongestSuffix.removeIf(Predicate.not(LongestMatchingSuffixPathsCollector::isOnlyFileName));
			}

			// The filter above drops every candidate when none is a bare file name.
			if (matchingPathsWithLongestSuffix.isEmpty()) {
				return Optional.empty();
			}

			String pathWithoutLeadingSlash = StringUtils.stripPrefix(path, UniformPathUtils.SEPARATOR);
			// The matched length is cut from the end of the original path: for "/com/Foo.java" and
			// length 8 this yields "Foo.java".
			String matchedNonNormalizedPath = pathWithoutLeadingSlash
					.substring(pathWithoutLeadingSlash.length() - currentLongestMatchingPrefixLength);

			return Optional.of(new Pair<>(matchedNonNormalizedPath, matchingPathsWithLongestSuffix));
		}

		/**
		 * This method checks whether the given path is only a file name, i.e. it does not contain any path separators.
		 */
		private static boolean isOnlyFileName(String path) {
			return path.indexOf('/') < 0;
		}
	}

}
