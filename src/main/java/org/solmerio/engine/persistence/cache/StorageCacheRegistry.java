package org.solmerio.engine.persistence.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.solmerio.engine.persistence.distribution.IMessageBroker;

/** Registry of the cache factories that bundles contribute; creates {@link StorageCacheProvider}s using them. */
public class StorageCacheRegistry {

	/** The registered factories by the class of the caches they create. */
	private static final Map<Class<?>, Supplier<? extends StorageCacheBase>> CACHE_FACTORIES = new ConcurrentHashMap<>();

	/** Registers a factory for a cache class. The class is taken from an instance the factory creates. */
	public static void registerGlobalCacheFactory(Supplier<? extends StorageCacheBase> factory) {
		CACHE_FACTORIES.put(factory.get().getClass(), factory);
	}

	/** Creates a cache provider that uses the registered factories and the given broker for invalidations. */
	public static StorageCacheProvider createCacheProvider(IMessageBroker messageBroker) {
		return new StorageCacheProvider(messageBroker, CACHE_FACTORIES);
	}
}
