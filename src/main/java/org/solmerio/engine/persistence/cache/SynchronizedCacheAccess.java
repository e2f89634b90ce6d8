package org.solmerio.engine.persistence.cache;

import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Serializes all access to a cache instance. Invalidation is announced to all listeners of the cache's message
 * channel, so caches for the same storage system in other processes are invalidated as well.
 */
public class SynchronizedCacheAccess<T extends StorageCacheBase> {

	/** The cache instance. */
	private final T cache;

	/** The broker used to announce invalidation or <code>null</code> for purely local caches. */
	private final IMessageBroker messageBroker;

	/** The channel on which invalidation is announced. */
	private final String channelId;

	/** Constructor. */
	public SynchronizedCacheAccess(T cache, IMessageBroker messageBroker, String channelId) {
		this.cache = cache;
		this.messageBroker = messageBroker;
		this.channelId = channelId;
	}

	/**
	 * Runs the given function on the cache while holding its lock and returns the result. The function reads cached
	 * data or fills the cache from the store.
	 */
	public <R> R getOrUpdate(FunctionWithException<? super T, R, StorageException> function) throws StorageException {
		synchronized (cache) {
			return function.apply(cache);
		}
	}

	/** Invalidates the cache here and announces the invalidation (with the given reason) to other listeners. */
	public void invalidate(String reason) {
		invalidateLocally();
		if (messageBroker != null) {
			messageBroker.sendMessage(channelId, reason);
		}
	}

	/** Invalidates the cache without announcing it. */
	/* package */ void invalidateLocally() {
		synchronized (cache) {
			cache.invalidateThreadSafe();
		}
	}
}
