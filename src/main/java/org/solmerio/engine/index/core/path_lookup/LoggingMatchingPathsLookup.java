package org.solmerio.engine.index.core.path_lookup;

import com.melnevo.index.report.coverage.PathMatchingPlausibilityCheck;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.solmerio.engine.core.logging.RateLimiting;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/**
 * A path lookup implementation that logs all missing lookup paths, but otherwise delegates to the encapsulated
 * {@link IMatchingPathsLookup} for the actual lookup.
 */
public class LoggingMatchingPathsLookup implements IMatchingPathsLookup {

	/** Path lookup used. Usually an index, but could also just be a matching lookup or similar. */
	private final IMatchingPathsLookup matchingPathsLookup;
	/**
	 * Decides per message whether it is logged at WARN or DEBUG.
	 */
	private final RateLimiting rateLimiting;

	private LoggingMatchingPathsLookup(IMatchingPathsLookup matchingPathsLookup, RateLimiting rateLimiting) {
		this.matchingPathsLookup = matchingPathsLookup;
		this.rateLimiting = rateLimiting;
	}

	/**
	 * Wraps the given lookup with logging and the default {@link RateLimiting}.
	 */
	public static LoggingMatchingPathsLookup wrap(IMatchingPathsLookup matchingPathsLookup) {
		return wrap(matchingPathsLookup, new RateLimiting(100));
	}

	/**
	 * Wraps the given lookup with logging using to the given {@link RateLimiting}.
	 */
	public static LoggingMatchingPathsLookup wrap(IMatchingPathsLookup matchingPathsLookup,
			RateLimiting rateLimiting) {
		// Only the rate limit is checked here. getLevel uses it on every empty result, so a null
		// would fail only later, during a lookup.
		CCSMAssert.isNotNull(rateLimiting, () -> String.format("Expected \"%s\" to be not null", "rateLimiting"));
		return new LoggingMatchingPathsLookup(matchingPathsLookup, rateLimiting);
	}

	/**
	 * Lookup a uniform path for a suffix and log the result if not present.
	 *
	 * @return the matches, if present.
	 */
	@Override
	public List<String> lookupSuffix(String suffix) {
		List<String> result = matchingPathsLookup.lookupSuffix(suffix);
		// A null result is logged like an empty one and returned as is.
		if (result == null || result.isEmpty()) {
			LOGGER.atLevel(getLevel()).log("Could not find an exact-suffix matching uniform path for: {}", suffix);
		}
		return result;
	}

	/** Returns the rate-limited log level: warn while under the limit, debug afterwards. */
	private Level getLevel() {
		return rateLimiting.applyLimit(this, Level.WARN, Level.DEBUG,
				() -> LOGGER.warn("Reduced similar log messages. Turn on debug logging to see all."));
	}

	/**
	 * Lookup a (highest-suffix matching) uniform path for the path and log the path if no match was found.
	 *
	 * @return the matched, if present.
	 */
	@Override
	public Optional<Pair<String, List<String>>> lookupPath(String path) {
		return logPathIfEmpty(path, matchingPathsLookup.lookupPath(path));
	}

	/**
	 * Lookup a best matching uniform path for the given path and log the path if no match was found.
	 */
	@Override
	public Optional<String> lookupBestPath(String path) {
		return logPathIfEmpty(path, matchingPathsLookup.lookupBestPath(path));
	}

	/**
	 * Logs when the plausibility check leaves no path, just like the overload without a check.
	 */
	@Override
	public Optional<String> lookupBestPath(String path, PathMatchingPlausibilityCheck plausibilityCheck) {
		return logPathIfEmpty(path, matchingPathsLookup.lookupBestPath(path, plausibilityCheck));
	}

	private <T> Optional<T> logPathIfEmpty(String path, Optional<T> result) {
		if (result.isEmpty()) {
			LOGGER.atLevel(getLevel()).log("Could not find a matching uniform path for: {}", path);
		}
		return result;
	}

	/**
	 * Collection variant of the Optional overload above. The result must not be null.
	 */
	private <T> Collection<T> logPathIfEmpty(String path, Collection<T> result) {
		if (result.isEmpty()) {
			LOGGER.atLevel(getLevel()).log("Could not find a matching uniform path for: {}", path);
		}
		return result;
	}

	/**
	 * Lookup all matching paths for the given path. More than one path signifies an ambiguous match.
	 *
	 * @return all paths that are matched by the given path, perfect one or not.
	 */
	@Override
	public Collection<String> lookupAllPaths(String path) {
		Collection<String> result = matchingPathsLookup.lookupAllPaths(path);
		// An ambiguous result and an empty result are both logged, and both count against the same
		// rate limit.
		if (result.size() > 1) {
			LOGGER.atLevel(getLevel()).log("Path lookup (all paths) did return more than one path for: {}", path);
		}
		return logPathIfEmpty(path, result);
	}
}
