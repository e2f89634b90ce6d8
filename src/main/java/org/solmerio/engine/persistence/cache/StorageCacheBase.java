package org.solmerio.engine.persistence.cache;

/**
 * Base class for caches of data read from a storage system. Each storage system has one instance per cache class
 * (see {@link StorageCacheProvider}); it is only accessed through a {@link SynchronizedCacheAccess}.
 */
public abstract class StorageCacheBase {

	/** Drops all cached data. Called when the cached data becomes invalid, possibly from another thread. */
	public abstract void invalidateThreadSafe();
}
