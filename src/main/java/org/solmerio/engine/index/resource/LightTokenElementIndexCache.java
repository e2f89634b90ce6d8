package org.solmerio.engine.index.resource;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Weigher;

import java.util.Optional;
import java.util.function.UnaryOperator;

import org.solmerio.engine.index.shared.LightTokenElementInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.ByteUnit;

/**
 * Cache of light token elements, capped based on a byte limit.
 */
public class LightTokenElementIndexCache
		extends ValueIndexCacheBase<TokenElementIndex, TokenElementInfo, LightTokenElementInfo> {

	/** Assumed number of bytes for a deletion in a filter. */
	private static final int DELETION_SIZE_IN_BYTES = 17;

	/**
	 * Creates a new read-through cache for uniform paths elements using the
	 * given index.
	 * 
	 * @param tokenElementIndex
	 *            the index to read values from
	 * @param maxCacheSize
	 *            the maximum size of the cache in the given unit (approximate).
	 * @param unit
	 *            the unit of the maximum cache size
	 */
	public LightTokenElementIndexCache(TokenElementIndex tokenElementIndex, long maxCacheSize, ByteUnit unit) {
		// Full token element infos are reduced to light infos before caching.
		super(tokenElementIndex, cacheWithMaxSize(maxCacheSize, unit), tokenElementInfo -> new LightTokenElementInfo(tokenElementInfo));
	}

	/** Generates a new capped cache with the given maximum size */
	private static UnaryOperator<Caffeine<String, Optional<LightTokenElementInfo>>> cacheWithMaxSize(long maxSize, ByteUnit unit) {
		long maxBytes = unit.toBytes(maxSize);
		// Cached misses weigh 0, so they never push other entries out. For example, text of 1000
		// chars, a path of 20 chars and 3 deletions weigh 1020*2 + 3*17 = 2091.
		Weigher<String, Optional<LightTokenElementInfo>> stringSizeWeigher = (k, v) -> getApproximateSize(v.orElse(null));
		return cache -> cache.weigher(stringSizeWeigher).maximumWeight(maxBytes);
	}

	/**
	 * Calculates the approximate size of the given light token element in
	 * bytes.
	 */
	private static int getApproximateSize(LightTokenElementInfo elementInfo) {
		if (elementInfo == null) {
			return 0;
		}
		// Characters are counted as two bytes each, matching Java's UTF-16 chars.
		return ((elementInfo.getText().length() + elementInfo.getUniformPath().length()) * 2)
				+ elementInfo.getFilterDeletions().size() * DELETION_SIZE_IN_BYTES;
	}
}
