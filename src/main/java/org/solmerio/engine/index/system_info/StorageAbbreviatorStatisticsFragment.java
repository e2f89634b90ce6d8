/*
 * Reports statistics for the string abbreviator cache as display entries. The static counters are
 * read freshly on every call to convertToKeyValuePairs rather than stored in the fragment, so
 * values reflect the moment of conversion.
 */
package org.solmerio.engine.index.system_info;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;

/**
 * System info fragment with statistics for the {@link StorageStringAbbreviator}
 * cache.
 */
public class StorageAbbreviatorStatisticsFragment extends SystemInfoFragmentBase {

	private static final long serialVersionUID = 1L;

	/** Constructor */
	public StorageAbbreviatorStatisticsFragment(long updateInterval) {
		super(updateInterval);
	}

	@Override
	public String getFragmentCaption() {
		return "Internal String Abbreviator Cache Statistics";
	}

	@Override
	public List<SystemInfoEntry> convertToKeyValuePairs() {
		List<SystemInfoEntry> result = new ArrayList<>();
		result.add(new SystemInfoEntry("Cache Hits", StorageStringAbbreviator.getCacheHits()));
		result.add(new SystemInfoEntry("Cache Misses", StorageStringAbbreviator.getCacheMisses()));
		// The hit ratio is hits / (hits + misses) * 100, so 300 hits and 100 misses give 75.0.
		// With no lookups yet, 0/0 yields NaN, which formatPercentage shows as "-".
		double cacheHitsPercentage = (double) StorageStringAbbreviator.getCacheHits()
				/ (StorageStringAbbreviator.getCacheMisses() + StorageStringAbbreviator.getCacheHits()) * 100;
		result.add(
				new SystemInfoEntry(
						"Cache Hit %:", formatPercentage(cacheHitsPercentage), cacheHitsPercentage));
		// Byte counts are divided by 1024*1024 as doubles, so 3145728 bytes shows as 3.0.
		result.add(new SystemInfoEntry("Cache Estimated Size (MB)",
				StorageStringAbbreviator.getEstimatedCacheSizeInBytes() / (1024.0 * 1024.0)));
		result.add(new SystemInfoEntry("Max Configured Size (MB):",
				StorageStringAbbreviator.getMaximumCacheSizeInBytes() / (1024.0 * 1024.0)));
		return result;
	}

}
