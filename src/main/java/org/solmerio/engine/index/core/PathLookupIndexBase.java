package org.solmerio.engine.index.core;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.melnevo.index.report.coverage.PathMatchingPlausibilityCheck;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
 * <p>
 * Maintains an index of paths. Paths are stored normalized, lowercase and reversed as keys, which allows to
 * lookup paths when only partial paths (suffixes) are given.
 * </p>
 * <p>
 * This also allows to lookup paths faster because the lookup of a full path like a/b/c/d.java only takes
 * log(n) time and this is very fast, compared to scanning all paths in the project.
 * </p>
 * <p>
 * The values are the paths without their leading slash.
 * </p>
 */
public abstract class PathLookupIndexBase extends StringIndex implements IProjectIndex, IMatchingPathsLookup {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * A match is accepted only if its score is strictly greater than this value. With the default
	 * 0, any shared suffix passes. Example: suffix "b/c.java" against "x/a/b/c.java" scores 2/4 =
	 * 0.5, which a threshold of 0.5 rejects.
	 */
	private final double pathSuffixSizeRatioThreshold;

	/** Constructor. */
	protected PathLookupIndexBase(IStore store) {
		// The property is read once per instance. A non-numeric value makes Float.parseFloat throw
		// NumberFormatException here.
		this(store,
				Float.parseFloat(System.getProperty("com.melnevo.path-lookup.suffix-threshold", "0")));
	}

	/**
	 * Creates a new PathLookupIndex with the given store and path suffix size ratio threshold.
	 * <p>
	 * NOTE: This constructor is intended for testing purposes only.
	 */
	@VisibleForTesting
	protected PathLookupIndexBase(IStore store, double pathSuffixSizeRatioThreshold) {
		super(store);
		this.pathSuffixSizeRatioThreshold = pathSuffixSizeRatioThreshold;
	}

	/** Adds the given paths to the index. */
	public void addPaths(Collection<String> paths) throws StorageException {
		PairList<String, String> pairs = new PairList<>();

		for (String path : paths) {
			// The key is lowercased and reversed and ends in a separator, e.g. "a/B.java" becomes
			// "avaj.b/a/". The trailing separator keeps a lookup for "b.java" ("avaj.b/") from
			// hitting "ab.java" ("avaj.ba/"). Paths that differ only in case produce the same key.
			String reversedPath = normalizeAndReversePathEnsureEnding(path);
			// The value of the pair has to be the path and not an empty string.
			pairs.add(reversedPath, stripLeadingSlash(path));
		}

		setValues(pairs);
	}

	/**
	 * Takes a path and then reverses that path while making sure that the path always ends with a separator
	 */
	private static String normalizeAndReversePathEnsureEnding(String path) {
		return StringUtils.ensureEndsWith(normalizeAndReversePath(path), UniformPathUtils.SEPARATOR);
	}

	/**
	 * Normalizes a path, makes all letters lowercase and reverses the string
	 */
	private static String normalizeAndReversePath(String path) {
		CCSMAssert.isNotNull(path);
		return StringUtils.reverse(UniformPathUtils.cleanPath(UniformPathUtils.normalizeAllSeparators(
				path.toLowerCase())));
	}

	/** Removes the given paths from the index. */
	public void removePaths(Collection<String> paths) throws StorageException {
		// Keys must be derived exactly as in addPaths, or the entries will not be found for
		// removal.
		removeValues(CollectionUtils.map(paths, PathLookupIndexBase::normalizeAndReversePathEnsureEnding));
	}

	/** All paths must start without leading / in order to serve as values. */
	private static String stripLeadingSlash(String path) {
		return StringUtils.stripPrefix(path, UniformPathUtils.SEPARATOR);
	}

	/**
	 * Given a suffix, returns all paths (without leading slash) that match that suffix.
	 */
	public List<String> lookupSuffix(String suffix) throws StorageException {
		// No trailing separator is added here, so partial file names match too: suffix "b.java"
		// also returns "ab.java".
		PairList<String, String> entries = getEntriesStartingWith(normalizeAndReversePath(suffix));
		return entries.extractSecondList();
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Pair<String, List<String>>> lookupPath(String path) throws StorageException {
		if (path == null) {
			return Optional.empty();
		}
		// Normalize the path to make sure backslashes are turned into forward slashes
		String normalizedPath = UniformPathUtils.normalizeAllSeparators(path);
		// Reverse the path to allow suffix matching
		String normalizedPathReversed = normalizeAndReversePathEnsureEnding(normalizedPath);

		// Get the filename by just removing everything up to the first slash.
		// This works because the path has the form <reversed-filename>/<reversed-dir_n>/.../<reversed-dir_1>/
		// after the reversal, due to the ending slash from normalizeAndReversePathEnsureEnding()
		int firstSeparatorIndex = normalizedPathReversed.indexOf('/');
		// Fails with IllegalStateException if normalization ever yields no separator.
		Preconditions.checkState(firstSeparatorIndex >= 0,
				"Normalization must yield reversed path with a separator at the end.");
		// Example: "src/Foo.java" reverses to "avaj.oof/crs/", so the file part is "avaj.oof/".
		String fileNameWithSlashReversed = normalizedPathReversed.substring(0, firstSeparatorIndex + 1);

		PairList<String, String> reversedPathsAndCandidatePaths =
				getEntriesStartingWith(fileNameWithSlashReversed);
		MatchingPathsCollector matchingPathsCollector = new MatchingPathsCollector(normalizedPathReversed,
				this::warnNotFound);
		// The collector's stop signal is ignored here. A shorter match is never added and a longer
		// one clears the list, so the result does not depend on entry order.
		reversedPathsAndCandidatePaths.forEach(matchingPathsCollector::collectPath);

		// The original path is passed so the returned suffix keeps the caller's casing and
		// separators.
		return matchingPathsCollector.getLookupResult(path);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<String> lookupBestPath(String path) throws StorageException {
		return lookupBestPath(path, null);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<String> lookupBestPath(String path, PathMatchingPlausibilityCheck plausibilityCheck) throws StorageException {
		Optional<Pair<String, List<String>>> lookupResultOptional = lookupPath(path);
		// An empty candidate list counts as not found, just like an absent result.
		if (lookupResultOptional.isEmpty() || CollectionUtils.isNullOrEmpty(lookupResultOptional.get().getSecond())) {
			warnNotFound(path);
			return Optional.empty();
		}

		// Filtering replaces the candidate list inside the pair. If nothing survives, the next
		// call returns empty.
		filterImplausiblePaths(path, plausibilityCheck, lookupResultOptional.get());

		return determineHighestScoringMatch(path, lookupResultOptional.get());
	}

	/**
	 * Hook for subclasses. It is also handed to collectors and full lookups as their not-found
	 * handler.
	 */
	protected void warnNotFound(String path) {
		LOGGER.warn("Could not find a matching uniform path for: " + path);
	}

	/**
	 * Picks the possible path with the smallest edit distance to the reported path, if its score is above
	 * the threshold.
	 */
	private Optional<String> determineHighestScoringMatch(String pathFromReport,
														  Pair<String, List<String>> lookupResult) {
		List<String> possiblePaths = lookupResult.getSecond();
		if (possiblePaths.isEmpty()) {
			return Optional.empty();
		}
		if (possiblePaths.size() > 1) {
			// Sorts the candidate list in place. List.sort is stable, so candidates with equal
			// distance keep their index order.
			sortPossiblePathsByEditDistance(pathFromReport, possiblePaths);
		}
		String match = possiblePaths.get(0);
		String suffix = UniformPathUtils.normalizeAllSeparators(lookupResult.getFirst());
		// The score is taken for the closest candidate only.
		double score = getScore(possiblePaths.get(0), suffix);
		if (score <= pathSuffixSizeRatioThreshold) {
			LOGGER.warn("Ignoring weak path matching '" + match + "' for report path '" + pathFromReport
					+ "' as common suffix '" + suffix + "' is too small in relation to match");
			return Optional.empty();
		}
		// Only the two closest candidates are logged.
		if (possiblePaths.size() > 1) {
			LOGGER.warn("There are at least two possible, plausible matches for path '" + pathFromReport
					+ "':\n" + StringUtils.concat(possiblePaths.subList(0, 2), "\n")
					+ "\nChoosing the first one due to a smaller edit distance.\n");
		}

		return Optional.of(match);
	}

	private static void sortPossiblePathsByEditDistance(String path, List<String> possiblePaths) {
		// Distance is measured against the whole report path, including the directories outside
		// the shared suffix.
		possiblePaths.sort(Comparator.comparingInt(path2 -> StringUtils.editDistance(path2, path)));
	}

	/**
	 * Returns the matching score of the given match, by dividing the number of path segments in the matched
	 * suffix by that of the whole path.
	 */
	private static double getScore(String match, String suffix) {
		return (double) UniformPathUtils.splitPath(suffix).length / UniformPathUtils
				.splitPath(match).length;
	}

	/**
	 * Creates and returns a new {@link FullMatchingPathsLookup}, which is a lookup that loads all paths from
	 * the index in preparation for repeated quick lookups, at the cost of slower initialization (processing
	 * the index) and higher memory use.
	 */
	public FullMatchingPathsLookup createFullLookup() throws StorageException {
		// The snapshot is taken now; paths added or removed later are not seen by the returned
		// lookup.
		return new FullMatchingPathsLookup(this::warnNotFound);
	}

	/**
	 * An {@link IMatchingPathsLookup} that is optimized to perform fast on repeated lookups of different
	 * paths.
	 */
	public class FullMatchingPathsLookup implements IMatchingPathsLookup {

		/**
		 * Contains all paths from the index in their reversed and normalized (lowercase, slashes not
		 * backslashes, ending with slash) form.
		 */
		private final NavigableMap<String, String> pathsByNormalizedReversedPaths = new TreeMap<>();
		/**
		 * Caches the results of {@link #lookupPath(String, String)} by normalized and reversed path.
		 */
		private final Map<String, Optional<Pair<String, List<String>>>> lookupResultsByNormalizedReversedPaths =
				new HashMap<>();
		private final Consumer<String> pathNotFoundHandler;
		private final Map<String, Optional<String>> lookupPathBestMatchCache = new HashMap<>();

		/**
		 * Constructor. Loads all paths from the index into memory.
		 */
		private FullMatchingPathsLookup(Consumer<String> pathNotFoundHandler) throws StorageException {
			this.pathNotFoundHandler = pathNotFoundHandler;
			// get all entries but the keys are reversed and normalized
			getEntriesStartingWith("").forEach(pathsByNormalizedReversedPaths::put);
		}

		/** {@inheritDoc} */
		@Override
		public Optional<Pair<String, List<String>>> lookupPath(String path) {
			if (path == null) {
				return Optional.empty();
			}
			String normalizedPathReversed = normalizeAndReversePathEnsureEnding(path);
			// An exact key hit returns the stored path as both the suffix and the only candidate,
			// which gives a score of 1.
			if (pathsByNormalizedReversedPaths.containsKey(normalizedPathReversed)) { // Fast-track first
				String matchingPath = pathsByNormalizedReversedPaths.get(normalizedPathReversed);
				return Optional.of(
						Pair.createPair(matchingPath, Collections.singletonList(matchingPath)));
			}
			// Empty results are cached as well, so a repeated miss neither rescans nor calls the
			// not-found handler again.
			if (lookupResultsByNormalizedReversedPaths.containsKey(normalizedPathReversed)) {
				return lookupResultsByNormalizedReversedPaths.get(normalizedPathReversed);
			}
			return lookupPath(path, normalizedPathReversed);
		}

		/**
		 * Keys always end in '/', so indexOf finds the end of the file name. In sorted key order
		 * the shared prefix with the target first grows and then shrinks, so the scan can stop at
		 * the first shorter match.
		 */
		private Optional<Pair<String, List<String>>> lookupPath(String path, String normalizedPathReversed) {
			// the filename + the subsequent slash
			String reversedFileNameWithSlash =
					normalizedPathReversed.substring(0, normalizedPathReversed.indexOf('/') + 1);

			// Get all paths from the index (those already loaded into memory) starting at the filename.
			// This also includes paths with other filenames, so the collector stops once matches get worse.
			NavigableMap<String, String> matchingPaths = pathsByNormalizedReversedPaths.tailMap(
					reversedFileNameWithSlash, true);

			MatchingPathsCollector matchingPathsCollector =
					new MatchingPathsCollector(normalizedPathReversed, pathNotFoundHandler);
			for (Map.Entry<String, String> entry : matchingPaths.entrySet()) {
				if (matchingPathsCollector.collectPath(entry.getKey(), entry.getValue())) {
					break;
				}
			}

			Optional<Pair<String, List<String>>> result = matchingPathsCollector.getLookupResult(path);
			// Caches by normalized key, so report paths differing only in case or separators share
			// one result.
			lookupResultsByNormalizedReversedPaths.put(normalizedPathReversed, result);
			return result;
		}

		/** {@inheritDoc} */
		@Override
		public Optional<String> lookupBestPath(String pathFromReport) {
			return lookupBestPath(pathFromReport, null);
		}

		/** {@inheritDoc} */
		@Override
		public Optional<String> lookupBestPath(String pathFromReport, PathMatchingPlausibilityCheck plausibilityCheck) {
			Optional<String> value = plausibilityCheck == null ? lookupPathBestMatchCache.get(pathFromReport) : null;
			// Null means no cached value applies (only lookups without a plausibility check are
			// cached); stored values are always a non-null Optional.
			if (value == null) {
				Optional<Pair<String, List<String>>> lookupResult = lookupPath(pathFromReport);
				if (lookupResult.isEmpty()) {
					value = Optional.empty();
				} else {
					Pair<String, List<String>> candidates = new Pair<>(lookupResult.get().getFirst(),
							new ArrayList<>(lookupResult.get().getSecond()));
					filterImplausiblePaths(pathFromReport, plausibilityCheck, candidates);

					value = determineHighestScoringMatch(pathFromReport, candidates);
				}
				if (plausibilityCheck == null) {
					lookupPathBestMatchCache.put(pathFromReport, value);
				}
			}
			return value;
		}

	}

	private static void filterImplausiblePaths(String pathFromReport, PathMatchingPlausibilityCheck plausibilityCheck,
											   Pair<String, List<String>> lookupResult) {
		if (plausibilityCheck == null) {
			return;
		}
		// Keeps the candidates' original order.
		List<String> filteredPaths = lookupResult.getSecond().stream()
				.filter(possiblePath -> plausibilityCheck.check(possiblePath, pathFromReport))
				.collect(Collectors.toList());

		// Only this warning is logged; the later empty result does not call warnNotFound.
		if (filteredPaths.isEmpty()) {
			LOGGER.warn("There are no known valid paths which passed the plausibility check for report path "
					+ pathFromReport);
		}

		lookupResult.setSecond(filteredPaths);
	}

	/**
	 * Used to collect the matching paths and the longest matching prefix to find the following paths.
	 */
	private static class MatchingPathsCollector {

		/**
		 * The path for which the matches are to be found. Contains all sub paths/directories so it might be
		 * longer than that passed in to
		 * {@link #collectPath(String, String)}.
		 */
		private final String fullNormalizedPathReversed;
		private final Consumer<String> pathNotFoundHandler;
		/**
		 * List of paths without their leading slash
		 */
		private final List<String> bestMatchingPaths = new ArrayList<>();
		/**
		 * Keeps track of the current biggest shared prefix between the collected paths and
		 * {@link #fullNormalizedPathReversed}.
		 */
		private String currentBestMatchingPrefix = null;

		private MatchingPathsCollector(String fullNormalizedPathReversed, Consumer<String> pathNotFoundHandler) {
			this.fullNormalizedPathReversed = fullNormalizedPathReversed;
			this.pathNotFoundHandler = pathNotFoundHandler;
		}

		/**
		 * @return True if the collector is finished and should not be updated again. Further paths will not
		 * be better matches.
		 */
		private boolean collectPath(String normalizedPathReversed, String normalizedPath) {
			// The prefix excludes its trailing separator and only counts whole segments.
			String newMatchingPrefix = getLongestMatchingPathPrefix(fullNormalizedPathReversed,
					normalizedPathReversed);
			// An empty prefix means not even the file name segment is shared.
			if (StringUtils.isEmpty(newMatchingPrefix)) {
				// no common suffix
				// if there was a matching prefix already, return true
				return currentBestMatchingPrefix != null;
			}
			if (isBetterPrefixMatch(currentBestMatchingPrefix, newMatchingPrefix)) {
				// new best match
				currentBestMatchingPrefix = newMatchingPrefix;
				bestMatchingPaths.clear();
				bestMatchingPaths.add(normalizedPath);
				// still have to continue since there could be an even better match
				return false;
			} else if (currentBestMatchingPrefix.length() == newMatchingPrefix.length()) {
				// equivalently as good match as the current one
				bestMatchingPaths.add(normalizedPath);
				return false;
			}
			// new prefix is shorter, we can stop because all following ones will also be shorter
			return true;
		}

		/**
		 * Returns {@code true} if the newMatchingPrefix is longer than the longestMatchingPrefix.
		 */
		private static boolean isBetterPrefixMatch(String longestMatchingPrefix, String newMatchingPrefix) {
			// A null prefix means no candidate has been collected yet.
			if (longestMatchingPrefix == null) {
				// this is the first entry
				return true;
			}
			return newMatchingPrefix.length() > longestMatchingPrefix.length();
		}

		/**
		 * Returns the longest common prefix of the two reversed paths, cut at the last shared separator.
		 *
		 * @param normalizedPathReversed The reversed path to be matched
		 * @param reversedPathToMatch The reversed candidate path
		 * @return The longest path piece the two paths share.
		 */
		private static String getLongestMatchingPathPrefix(String normalizedPathReversed,
														   String reversedPathToMatch) {
			// Stays 0 when no separator is shared, which yields an empty string. Example:
			// "avaj.c/b/a/" against "avaj.c/b/x/" gives "avaj.c/b", while "avaj.c/ba/" against
			// "avaj.c/b/" gives only "avaj.c".
			int lastSeparatorIndex = 0;
			for (int i = 0; i < Math.min(normalizedPathReversed.length(), reversedPathToMatch
					.length()); i++) {
				char firstChar = normalizedPathReversed.charAt(i);
				char secondChar = reversedPathToMatch.charAt(i);

				if (secondChar != firstChar) {
					break;
				}

				if (firstChar == '/') {
					lastSeparatorIndex = i;
				}
			}

			return normalizedPathReversed.substring(0, lastSeparatorIndex);
		}

		/**
		 * Gets the lookup result for which {@link #bestMatchingPaths} contains all the filenames that pointed
		 * to the same corresponding uniform path as the {@link #currentBestMatchingPrefix}.
		 */
		private Optional<Pair<String, List<String>>> getLookupResult(String path) {
			// Null means no candidate shared even the file name.
			if (currentBestMatchingPrefix == null) {
				pathNotFoundHandler.accept(path);
				return Optional.empty();
			}
			// if there is just one path without the slash, then this path matched
			// to the start and matched the file name, otherwise
			// and e.g. only abc.txt matches in A/B/abc.txt for b.txt,
			// then just abc.txt was matched. this might
			// be unsuitable since the abc.txt can be
			// something different than b.txt
			if (!isOnlyFileName(StringUtils.stripSuffix(fullNormalizedPathReversed, UniformPathUtils.SEPARATOR))
					&& isOnlyFileName(currentBestMatchingPrefix)
					&& (bestMatchingPaths.size() != 1 || !isOnlyFileName(bestMatchingPaths.get(0)))) {
				// Rejected when the query has directories but only the file name matched, unless
				// there is a single candidate that is itself a bare file name.
				pathNotFoundHandler.accept(path);
				return Optional.empty();
			}

			String pathWithoutLeadingSlash = StringUtils.stripPrefix(path, UniformPathUtils.SEPARATOR);
			// The matched suffix is cut from the original path by length. Example:
			// "/src/main/Foo.java" with prefix "avaj.oof/niam" (13 chars) gives "main/Foo.java".
			String matchedNonNormalizedPath =
					pathWithoutLeadingSlash.substring(pathWithoutLeadingSlash.length()
							- currentBestMatchingPrefix.length());
			return Optional.of(new Pair<>(matchedNonNormalizedPath, bestMatchingPaths));
		}

		private static boolean isOnlyFileName(String path) {
			// A bare file name contains no separator.
			return path.indexOf('/') < 0;
		}
	}
}
