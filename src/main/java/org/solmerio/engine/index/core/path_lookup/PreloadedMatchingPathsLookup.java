package org.solmerio.engine.index.core.path_lookup;

import com.melnevo.index.report.coverage.PathMatchingPlausibilityCheck;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Exposes read-optimized access to a preloaded path lookup.
 */
public class PreloadedMatchingPathsLookup implements IMatchingPathsLookup {

	/**
	 * Fixed at creation; unlike PathLookupIndex, this class has no overwrite.
	 */
	private final double pathSuffixSizeRatioThreshold;

	/**
	 * Read-optimized representation of the underlying path lookup.
	 */
	private final ConcurrentNavigableMap<String, List<String>> pathsByNormalizedReversedPaths = new ConcurrentSkipListMap<>();

	/**
	 * Empty results are cached as well, so repeated misses skip the scan.
	 */
	private final ConcurrentMap<String, Optional<Pair<String, List<String>>>> lookupResultsByNormalizedReversedPaths = new ConcurrentHashMap<>();

	private final ConcurrentMap<String, Optional<String>> lookupPathBestMatchCache = new ConcurrentHashMap<>();

	private final ConcurrentMap<String, Collection<String>> lookupAllPathsCache = new ConcurrentHashMap<>();

	private PreloadedMatchingPathsLookup(IPathLookupIndex pathLookupIndex, double pathSuffixSizeRatioThreshold)
			throws StorageException {
		// The skip-list map keeps keys sorted, so entries sharing a reversed file-name prefix sit
		// next to each other. lookupPath relies on this for tailMap.
		this.pathSuffixSizeRatioThreshold = pathSuffixSizeRatioThreshold;

		PairList<String, String> allEntries = pathLookupIndex.getEntries();

		allEntries.forEach((key, value) -> {
			// Original paths that normalize to the same key are grouped in one list.
			List<String> targetList = pathsByNormalizedReversedPaths.computeIfAbsent(key, k -> new ArrayList<>());
			targetList.add(value);
		});
	}

	/**
	 * Create a {@link IMatchingPathsLookup} from the given {@link IPathLookupIndex}.
	 * 
	 * @param pathLookupIndex        to be cached
	 * @param pathSuffixSizeRatioThreshold see {@link IPathLookupIndex#getPathSuffixSizeRatioThreshold()}.
	 * @return the preloaded lookup
	 * @throws StorageException when the path lookup index cannot be read
	 */
	public static PreloadedMatchingPathsLookup createFrom(IPathLookupIndex pathLookupIndex,
			double pathSuffixSizeRatioThreshold) throws StorageException {
		return new PreloadedMatchingPathsLookup(pathLookupIndex, pathSuffixSizeRatioThreshold);
	}

	@Override
	public List<String> lookupSuffix(String suffix) {
		if (suffix == null) {
			return Collections.emptyList();
		}
		Optional<Pair<String, List<String>>> longestSuffixMatch = lookupPath(suffix);
		// Returns results only when the matched part covers the whole requested suffix, ignoring
		// case. A longer path match that falls short of the suffix yields nothing.
		if (!longestSuffixMatch.isEmpty()
				&& longestSuffixMatch.get().getFirst().toLowerCase().endsWith(suffix.toLowerCase())) {
			return longestSuffixMatch.get().getSecond();
		}

		return Collections.emptyList();
	}

	@Override
	public Optional<Pair<String, List<String>>> lookupPath(String path) {

		if (path == null) {
			return Optional.empty();
		}
		String normalizedPathReversed = PathLookupUtils.normalizeAndReversePathEnsureEnding(path);

		// if the path is directly known in the lookup, we can return it
		if (pathsByNormalizedReversedPaths.containsKey(normalizedPathReversed)) {
			List<String> matchingPaths = pathsByNormalizedReversedPaths.get(normalizedPathReversed);
			// Shortcut for an exact key with a single original path. Several spellings of one key
			// go through the collector instead.
			if (matchingPaths.size() == 1) {
				String matchedSuffix = matchingPaths.get(0);
				return Optional.of(Pair.createPair(matchedSuffix, Collections.singletonList(matchedSuffix)));
			}
		}

		// lookup results are cached per normalized reversed path
		if (lookupResultsByNormalizedReversedPaths.containsKey(normalizedPathReversed)) {
			// Entries are never removed, so a get after containsKey still finds the value.
			return lookupResultsByNormalizedReversedPaths.get(normalizedPathReversed);
		}

		Optional<Pair<String, List<String>>> result = lookupPath(path, normalizedPathReversed);

		lookupResultsByNormalizedReversedPaths.put(normalizedPathReversed, result);
		return result;
	}

	// collects the longest suffix matches among the entries sharing the file name
	private Optional<Pair<String, List<String>>> lookupPath(String path, String normalizedPathReversed) {
		// The index lookup is safe because normalizeAndReversePathEnsureEnding always yields a
		// separator. So this is the reversed file name plus "/".
		String reversedFileNameWithSlash = normalizedPathReversed.substring(0,
				normalizedPathReversed.indexOf(UniformPathUtils.SEPARATOR_CHAR) + 1);

		// Use tailMap to start from the reversed filename with slash
		NavigableMap<String, List<String>> matchingPaths = pathsByNormalizedReversedPaths
				.tailMap(reversedFileNameWithSlash,
						true);

		// The tail starts at the prefix, but its first key may belong to a later file name. That
		// case means no candidate shares the file name.
		if (!matchingPaths.isEmpty()
				&& matchingPaths.firstEntry().getKey().startsWith(reversedFileNameWithSlash)) {

			LongestMatchingSuffixPathsCollector longestMatchingSuffixPathsCollector = new LongestMatchingSuffixPathsCollector(
					normalizedPathReversed);
			for (Map.Entry<String, List<String>> entry : matchingPaths.entrySet()) {
				// The scan ends only when collectPath returns true. Otherwise it continues to the
				// end of the map.
				if (longestMatchingSuffixPathsCollector.collectPath(entry.getKey(), entry.getValue())) {
					break;
				}
			}

			return longestMatchingSuffixPathsCollector.getLookupResult(path);
		}
		return Optional.empty();
	}

	@Override
	public Optional<String> lookupBestPath(String pathFromReport) {
		return lookupBestPath(pathFromReport, null);
	}

	/**
	 * This is a convenience method for
	 * {@link org.solmerio.engine.index.core.path_lookup.IPathLookup#lookupBestPath}.
	 * It caches the results without a plausibility check per report path, so subsequent
	 * calls for the same path are answered from the cache.
	 */
	@Override
	public Optional<String> lookupBestPath(String pathFromReport, PathMatchingPlausibilityCheck plausibilityCheck) {
		if (plausibilityCheck != null) {
			return lookupBestPathAtomic(pathFromReport, plausibilityCheck);
		}
		// Each report path is computed at most once, atomically. A null report path fails here
		// because ConcurrentHashMap rejects null keys.
		return lookupPathBestMatchCache.computeIfAbsent(pathFromReport, s -> lookupBestPathAtomic(s, plausibilityCheck));
	}

	private Optional<String> lookupBestPathAtomic(String pathFromReport,
			PathMatchingPlausibilityCheck plausibilityCheck) {
		Optional<String> value = Optional.empty();
		Optional<Pair<String, List<String>>> lookupResultOptional = this.lookupPath(pathFromReport);
		if (lookupResultOptional.isPresent()) {
			// A copy, as the plausibility check replaces the candidates of the (cached) lookup result.
			Pair<String, List<String>> candidates = new Pair<>(lookupResultOptional.get().getFirst(),
					new ArrayList<>(lookupResultOptional.get().getSecond()));
			value = PathLookupUtils.determinePlausibleAndHighestScoringMatch(pathFromReport, candidates,
					plausibilityCheck, pathSuffixSizeRatioThreshold);
		}
		return value;
	}

	@Override
	public Collection<String> lookupAllPaths(String pathFromReport) {
		// Same caching rule as lookupBestPath, including rejection of null keys.
		return lookupAllPathsCache.computeIfAbsent(pathFromReport, this::lookupAllPathsAtomic);
	}

	private Collection<String> lookupAllPathsAtomic(String pathFromReport) {
		Optional<Pair<String, List<String>>> lookupResultOptional = this.lookupPath(pathFromReport);
		if (lookupResultOptional.isEmpty()) {
			return Collections.emptyList();
		} else {
			// The list comes from a cached lookup result, so callers receive that shared list.
			return lookupResultOptional.get().getSecond();
		}
	}
}
