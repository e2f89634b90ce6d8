package org.solmerio.engine.persistence.index.schema;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.cache.StorageCacheProvider.StorageSystemCacheProvider;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * The schema aware storage system of a project. If the cache configuration says so, opened indexes are reused for
 * the same class, name and history access option until the storage system is closed.
 */
public class ProjectStorageSystem extends SchemaAwareStorageSystem implements AutoCloseable {

	/** The caching configuration. */
	protected final StorageCacheConfiguration cacheConfiguration;

	/** The opened indexes by class, name and option (only used if indexes are cached). */
	private final Map<IndexKey, IStorageIndex> openedIndexes = new ConcurrentHashMap<>();

	/** Constructor without caching. */
	public ProjectStorageSystem(IStorageSystem storageSystem, StorageSystemCacheProvider cacheProvider)
			throws StorageException {
		this(storageSystem, cacheProvider, StorageCacheConfiguration.NO_CACHING);
	}

	/** Constructor. */
	public ProjectStorageSystem(IStorageSystem storageSystem, StorageSystemCacheProvider cacheProvider,
			StorageCacheConfiguration cacheConfiguration) throws StorageException {
		super(storageSystem, cacheProvider);
		this.cacheConfiguration = cacheConfiguration;
	}

	/** Returns whether the schema has a store of the given name. */
	public boolean hasIndex(String indexName) {
		return getSchema().getEntry(indexName) != null;
	}

	/** Returns whether the schema has the store of the given index class. */
	public boolean hasIndex(Class<? extends IStorageIndex> indexClass) {
		return hasIndex(IStorageIndex.getIndexAnnotation(indexClass).name());
	}

	/** Opens the project index of the given class with the history access option (null for unhistorized ones). */
	public <T extends IProjectIndex> T openProjectIndex(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return openCached(indexClass, Optional.empty(), historyAccessOption);
	}

	/** Opens the index of the given class under the given name with the history access option. */
	public <T extends IProjectIndexWithDynamicName> T openProjectIndex(Class<T> indexClass, String indexName,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return openCached(indexClass, Optional.of(indexName), historyAccessOption);
	}

	/** Opens the index, reusing an opened one if indexes are cached. */
	private <T extends IStorageIndex> T openCached(Class<T> indexClass, Optional<String> indexName,
			HistoryAccessOption historyAccessOption) throws StorageException {
		if (!cacheConfiguration.cacheIndexes()) {
			return openIndex(indexClass, indexName, historyAccessOption, null);
		}
		IndexKey key = new IndexKey(indexClass, indexName, historyAccessOption);
		IStorageIndex index = openedIndexes.get(key);
		if (index == null) {
			index = openIndex(indexClass, indexName, historyAccessOption, null);
			IStorageIndex previous = openedIndexes.putIfAbsent(key, index);
			if (previous != null) {
				index = previous;
			}
		}
		return indexClass.cast(index);
	}

	/** Drops the reused indexes. */
	@Override
	public void close() {
		openedIndexes.clear();
	}

	/** Key of an opened index. */
	private record IndexKey(Class<?> indexClass, Optional<String> indexName, HistoryAccessOption option) {
	}
}
