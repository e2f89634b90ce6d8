package org.solmerio.engine.persistence.cache;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.solmerio.engine.persistence.distribution.IMessageBroker;

/**
 * Holds the caches of all storage systems. Caches are created lazily, one instance per storage system and cache
 * class. An invalidation message on a cache's channel (see {@link #buildMessageChannelId(String, Class)}) invalidates
 * the local instance.
 */
public class StorageCacheProvider {

	/** The broker used to announce and receive invalidations. */
	private final IMessageBroker messageBroker;

	/** Factories for cache classes, by class. Other classes are created through their no-argument constructor. */
	private final Map<Class<?>, Supplier<? extends StorageCacheBase>> cacheFactories;

	/** The cache providers by storage system name. */
	private final Map<String, StorageSystemCacheProvider> cacheProviders = new ConcurrentHashMap<>();

	/** Constructor. */
	public StorageCacheProvider(IMessageBroker messageBroker,
			Map<Class<?>, Supplier<? extends StorageCacheBase>> cacheFactories) {
		this.messageBroker = messageBroker;
		this.cacheFactories = cacheFactories;
	}

	/** Returns the channel on which invalidations of the given cache of the given storage system are announced. */
	public static String buildMessageChannelId(String storageSystemName, Class<?> cacheClass) {
		return "storage-cache/" + storageSystemName + "/" + cacheClass.getName();
	}

	/** Returns the cache provider for the given storage system. */
	public StorageSystemCacheProvider getCacheProvider(String storageSystemName) {
		return cacheProviders.computeIfAbsent(storageSystemName, StorageSystemCacheProvider::new);
	}

	/** Invalidates all caches of all storage systems (locally). */
	public void invalidateCaches() {
		for (StorageSystemCacheProvider provider : cacheProviders.values()) {
			provider.invalidateCaches();
		}
	}

	/** Creates a new cache instance of the given class. */
	private StorageCacheBase createCache(Class<?> cacheClass) {
		Supplier<? extends StorageCacheBase> factory = cacheFactories.get(cacheClass);
		if (factory != null) {
			return factory.get();
		}
		try {
			return (StorageCacheBase) cacheClass.getDeclaredConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException
				| NoSuchMethodException e) {
			throw new IllegalStateException("Cache " + cacheClass + " is not registered and can not be created", e);
		}
	}

	/** The caches of one storage system. */
	public class StorageSystemCacheProvider {

		/** The name of the storage system. */
		private final String storageSystemName;

		/** The cache accesses by cache class. */
		private final Map<Class<?>, SynchronizedCacheAccess<?>> cacheAccesses = new ConcurrentHashMap<>();

		/** Constructor. */
		private StorageSystemCacheProvider(String storageSystemName) {
			this.storageSystemName = storageSystemName;
		}

		/** Returns the access to the cache of the given class, creating the cache on first use. */
		@SuppressWarnings("unchecked")
		public <T extends StorageCacheBase> SynchronizedCacheAccess<T> getCacheAccess(Class<T> cacheClass) {
			return (SynchronizedCacheAccess<T>) cacheAccesses.computeIfAbsent(cacheClass, key -> {
				String channelId = buildMessageChannelId(storageSystemName, cacheClass);
				SynchronizedCacheAccess<T> access = new SynchronizedCacheAccess<>((T) createCache(cacheClass),
						messageBroker, channelId);
				if (messageBroker != null) {
					messageBroker.registerListener(channelId, reason -> access.invalidateLocally());
				}
				return access;
			});
		}

		/** Invalidates all caches of this storage system (locally). */
		public void invalidateCaches() {
			for (SynchronizedCacheAccess<?> access : cacheAccesses.values()) {
				access.invalidateLocally();
			}
		}
	}
}
