package org.solmerio.engine.index.resource;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Base class for an index-based cache of index values, which can be preloaded
 * and provides a uniform mapping from an element path to an result value. If
 * there is no value for a given key, <code>null</code> is returned and cached.
 * <p>
 * This cache allows to bundle multiple calls into one call to the source index.
 * 
 * @param <INDEX>
 *            the type of the index this cache is using
 * @param <INDEX_TYPE>
 *            the type of values returned from the index
 * @param <CACHED_TYPE>
 *            the type to which values fetched from the index are mapped (which
 *            is also the type of values in the cache)
 */
public abstract class IndexCacheBase<INDEX extends IndexBase, INDEX_TYPE, CACHED_TYPE> {

	/** Central container for the retrieved elements. */
	protected final Cache<String, @NonNull Optional<@Nullable CACHED_TYPE>> cache;

	/** Source index */
	protected final INDEX index;

	/**
	 * Mapping to be applied to all results that come from the source index.
	 */
	protected final FunctionWithException<INDEX_TYPE, CACHED_TYPE, StorageException> mapper;

	/**
	 * Creates a new cache based on the given index which initializes its data
	 * based on the given keys.
	 */
	protected IndexCacheBase(INDEX index, List<String> keysToPreload,
			FunctionWithException<INDEX_TYPE, CACHED_TYPE, StorageException> mapper) throws StorageException {
		// The capacity is sized to the preload count and no size bound is set, so preloaded
		// entries are not evicted by size.
		this(index, cache -> cache.initialCapacity(keysToPreload.size()), mapper);
		// The preload runs after the cache is built, as one bulk index call.
		loadValues(keysToPreload);
	}

	/**
	 * Creates a new cache for the given source index, configured by the given
	 * cache configuration.
	 */
	protected IndexCacheBase(INDEX index,
			UnaryOperator<Caffeine<String, Optional<CACHED_TYPE>>> cacheConfiguration,
			FunctionWithException<INDEX_TYPE, CACHED_TYPE, StorageException> mapper) {
		this.index = index;
		this.mapper = mapper;

		@SuppressWarnings("unchecked")
		Caffeine<String, Optional<CACHED_TYPE>> cacheBuilder = (Caffeine<String, Optional<CACHED_TYPE>>) (Caffeine<?, ?>) Caffeine
				.newBuilder();
		// Subclasses use the configuration to add weighers or limits before the cache is built.
		cache = cacheConfiguration.apply(cacheBuilder).build();
	}

	/**
	 * Queries the source index for a single element of the cache's value type.
	 * If no value is available, <code>null</code> must be returned.
	 */
	protected abstract INDEX_TYPE getSingleItem(String key) throws StorageException;

	/** Same as {@link #getSingleItem} which adjusts the return type. */
	private Optional<CACHED_TYPE> loadSingleItem(String key) throws UncheckedStorageException {
		try {
			// A null from the index becomes Optional.empty(), so the miss is cached too and not
			// queried again.
			return mapToCacheValue(getSingleItem(key));
		} catch (StorageException e) {
			// The Caffeine loader cannot throw checked exceptions. Public methods unwrap this
			// again.
			throw new UncheckedStorageException(e);
		}
	}

	/**
	 * Queries the source index for the elements of the cache's value type. This
	 * must return a collection which contains one value for each key in the
	 * exact order of keys.
	 */
	protected abstract List<INDEX_TYPE> getMultipleItems(List<String> keys) throws StorageException;

	/** Same as {@link #getMultipleItems} which adjusts the return type. */
	private Map<String, Optional<CACHED_TYPE>> loadMultipleItems(Set<? extends String> keys)
			throws UncheckedStorageException {
		try {
			// A set has no index order, so this list fixes the order that pairs keys with returned
			// values by position.
			List<String> keyList = new ArrayList<>(keys);
			Collection<INDEX_TYPE> values = getMultipleItems(keyList);
			// Because pairing is by position, a size mismatch would attach values to the wrong
			// keys. It is asserted instead.
			CCSMAssert.isTrue(keys.size() == values.size(),
					() -> "Expected equal number of keys (%d) and returned values (%d)".formatted(keys.size(),
							values.size()));
			Map<String, Optional<CACHED_TYPE>> result = Maps.newHashMapWithExpectedSize(keyList.size());

			CollectionUtils.forEach(keyList, values, (k, v) -> {
				try {
					result.put(k, mapToCacheValue(v));
				} catch (StorageException e) {
					throw new UncheckedStorageException(e);
				}
			});
			return result;
		} catch (StorageException e) {
			throw new UncheckedStorageException(e);
		}
	}

	/**
	 * Returns an optional which is either empty if no value exists, otherwise
	 * the value mapped using the mapper.
	 */
	private Optional<CACHED_TYPE> mapToCacheValue(INDEX_TYPE value) throws StorageException {
		if (value == null) {
			/*
			 * We need to map null values to Optional.empty() so that they can
			 * be loaded by the cache (which otherwise would interpret null as
			 * 'not in cache' and thus not a value to load)
			 */
			return Optional.empty();
		}
		return Optional.of(mapper.apply(value));
	}

	/**
	 * Bulk loads values into the cache based on the given keys. Entries which
	 * are already present are overridden.
	 * <p>
	 * In contrast to all other methods this method will load values in one call
	 * directly from the index and not based on cache behavior which might issue
	 * separate index calls for each value.
	 */
	public void loadValues(List<String> keys) throws StorageException {
		try {
			// The HashSet removes duplicate keys, so the index sees each key once and the size
			// check compares against distinct keys.
			cache.putAll(loadMultipleItems(new HashSet<>(keys)));
		} catch (UncheckedStorageException e) {
			throw e.getCause();
		}
	}

	/**
	 * Returns the value of the cache for the given key. If no entry exists,
	 * loads the appropriate value from index and caches it accordingly.
	 */
	public CACHED_TYPE getValue(String key) throws StorageException {
		try {
			// An empty Optional, meaning the index had no value, is turned back into null for
			// callers.
			return cache.get(key, this::loadSingleItem).orElse(null);
		} catch (UncheckedStorageException e) {
			throw e.getCause();
		}
	}

	/**
	 * Returns the values for the given keys, similar to {@link #getValue}. Null
	 * values are permitted. The given keys can already be present or missing in
	 * the cache.
	 * <p>
	 * The list of returned values has the same size and an identical order as
	 * the given list of keys.
	 */
	public List<CACHED_TYPE> getValues(List<String> keys) throws StorageException {
		try {
			// Caffeine calls the loader only for keys missing from the cache. The result map
			// covers every requested key.
			Map<String, Optional<CACHED_TYPE>> values = cache.getAll(keys, this::loadMultipleItems);
			List<CACHED_TYPE> result = new ArrayList<>(keys.size());
			for (String key : keys) {
				// Iterating the original list keeps its order and repeats values for duplicate
				// keys.
				result.add(values.get(key).orElse(null));
			}
			return result;
		} catch (UncheckedStorageException e) {
			throw e.getCause();
		}
	}

	/**
	 * Exception wrapper for invocations, since checked exceptions cannot be
	 * thrown from the lambda expressions used by the cache.
	 */
	private static class UncheckedStorageException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		/** Create new wrapper */
		private UncheckedStorageException(StorageException cause) {
			super(cause);
		}

		@Override
		public synchronized StorageException getCause() {
			// This cast always succeeds, because the only constructor takes a StorageException.
			return (StorageException) super.getCause();
		}
	}
}
