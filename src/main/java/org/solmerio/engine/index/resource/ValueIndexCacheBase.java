/*
 * Supplies the index lookups for a cache built on a value index. Subclasses fix the three type
 * parameters, and the constructors pass the index, the mapper, and either preload keys or a cache
 * configuration up to the superclass. The two overrides then fetch raw values by key.
 */
package org.solmerio.engine.index.resource;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Base class for caches which operate on a {@link ValueIndexBase}.
 * 
 * See {@link IndexCacheBase}.
 */
public abstract class ValueIndexCacheBase<INDEX extends ValueIndexBase<INDEX_TYPE>, INDEX_TYPE, CACHED_TYPE>
		extends IndexCacheBase<INDEX, INDEX_TYPE, CACHED_TYPE> {

	/** Constructor which preloads the given keys. */
	protected ValueIndexCacheBase(INDEX index, List<String> keysToPreload,
			FunctionWithException<INDEX_TYPE, CACHED_TYPE, StorageException> mapper)
			throws StorageException {
		super(index, keysToPreload, mapper);
	}

	/** Constructor with a custom cache configuration. */
	protected ValueIndexCacheBase(INDEX index,
			UnaryOperator<Caffeine<String, Optional<CACHED_TYPE>>> cacheConfiguration,
			FunctionWithException<INDEX_TYPE, CACHED_TYPE, StorageException> mapper) {
		super(index, cacheConfiguration, mapper);
	}

	/** {@inheritDoc} */
	@Override
	protected INDEX_TYPE getSingleItem(String key) throws StorageException {
		// Reads one key directly from the index; the result is of the index type and is not yet
		// converted to the cached type.
		return index.getValue(key);
	}

	/** {@inheritDoc} */
	@Override
	protected List<INDEX_TYPE> getMultipleItems(List<String> keys) throws StorageException {
		// Fetches all keys in a single call to the index's getValues rather than one lookup per
		// key.
		return index.getValues(keys);
	}

}
