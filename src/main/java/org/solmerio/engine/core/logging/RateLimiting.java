package org.solmerio.engine.core.logging;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Limits how often something happens per key, e.g. how many similar messages are logged at a
 * visible level.
 */
public class RateLimiting {

	/** Number of uses per key that stay under the limit. */
	private final int limit;

	/** Uses counted per key. Keys are held weakly. */
	private final Map<Object, Integer> counts = new WeakHashMap<>();

	/** Constructor. */
	public RateLimiting(int limit) {
		this.limit = limit;
	}

	/**
	 * Counts one use for the key and returns underLimit for the first {@link #limit} uses and
	 * overLimit afterwards. onLimitReached runs once, at the first use over the limit.
	 */
	public <T> T applyLimit(Object key, T underLimit, T overLimit, Runnable onLimitReached) {
		int count;
		synchronized (counts) {
			count = counts.merge(key, 1, (a, b) -> a == Integer.MAX_VALUE ? a : a + b);
		}
		if (count <= limit) {
			return underLimit;
		}
		if (count == limit + 1) {
			onLimitReached.run();
		}
		return overLimit;
	}
}
