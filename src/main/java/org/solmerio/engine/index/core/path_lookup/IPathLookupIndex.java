package org.solmerio.engine.index.core.path_lookup;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.logging.RateLimiting;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Declares the index to have an entries() call, which provides the entries of the lookup index in their raw format.
 */
public interface IPathLookupIndex extends IProjectIndex {

	/**
	 * Returns a view of the keys and entries of this index. The view must be sorted lexicographically by key, in reverse
	 * order. I.e. the longest common suffix is first.
	 *
	 * The view is expected to loaded lazily to allow later reconstruction of the map in case the matchers need to be
	 * sharded e.g. due to memory limitations.
	 */
	PairList<String, String> getEntries() throws StorageException;

	/**
	 * Creates the default implementation of the lookup with the top-level matching paths provided by the index entries.
	 */
	default PreloadedMatchingPathsLookup createPreloadedLookup() throws StorageException {
		// The threshold comes from an overridable method, so subclasses can change it without
		// touching lookup creation.
		return PreloadedMatchingPathsLookup.createFrom(this, getPathSuffixSizeRatioThreshold());
	}

	/**
	 * Like {@link #createPreloadedLookup} but also adds a "LoggingMatchingPathsLookup" wrapper to match logging.
	 */
	default IMatchingPathsLookup createLoggingPreloadedLookup() throws StorageException {
		// Uses the same rate limit that LoggingMatchingPathsLookup.wrap(IMatchingPathsLookup) uses
		// by default.
		return createLoggingPreloadedLookup(new RateLimiting(100));
	}

	/**
	 * Like {@link #createLoggingPreloadedLookup()}. Allows to configure what rate limiting is used.
	 */
	default IMatchingPathsLookup createLoggingPreloadedLookup(
			@NonNull RateLimiting loggingRateLimit) throws StorageException {
		// A new preloaded lookup is built on every call. The wrapper only adds logging, and lookup
		// results pass through unchanged.
		return LoggingMatchingPathsLookup.wrap(createPreloadedLookup(), loggingRateLimit);
	}

	/**
	 * Path lookup threshold to detect if lookup optimizations can be used. We do this by default using the global
	 * property. If you need to, you can override this e.g. in your coverage index or behaving implementation.
	 */
	default double getPathSuffixSizeRatioThreshold() {
		// The property is read on each call, so a changed value takes effect for the next lookup
		// created.
		return PathLookupUtils.readPathLookupThresholdProperty();
	}
}
