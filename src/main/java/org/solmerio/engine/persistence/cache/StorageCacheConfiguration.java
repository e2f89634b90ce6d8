package org.solmerio.engine.persistence.cache;

/**
 * Caching settings for a project storage system.
 *
 * @param cacheHistoryAccessOptions
 *            whether resolved history access options are cached
 * @param cacheIndexes
 *            whether opened indexes may be reused
 * @param maximumStoreCacheSize
 *            the maximum number of values cached per store for reading; 0 or less disables the read cache
 */
public record StorageCacheConfiguration(boolean cacheHistoryAccessOptions, boolean cacheIndexes,
		long maximumStoreCacheSize) {

	/** Configuration without any caching. */
	public static final StorageCacheConfiguration NO_CACHING = new StorageCacheConfiguration(false, false, 0);
}
