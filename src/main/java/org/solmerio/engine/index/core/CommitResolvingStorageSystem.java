package org.solmerio.engine.index.core;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.ImmutablePair;

/**
 * A storage system which resolves the history access options during runtime.
 */
// dispatches to the CommitResolver
public class CommitResolvingStorageSystem extends ProjectStorageSystem {

	private final CommitResolver commitResolver;

	/**
	 * Maps an (index class, requested option) pair to the resolved option. A resolved null is
	 * stored as HISTORY_ACCESS_OPTION_NULL because this map rejects null values.
	 */
	private final ConcurrentHashMap<ImmutablePair<Class<? extends IStorageIndex>, HistoryAccessOption>, HistoryAccessOption> cachedResolvedHistoryAccessOptions = new ConcurrentHashMap<>();

	/**
	 * {@link ConcurrentHashMap} does not support null values, requires the caller to supply a non-null value to remap a null value in the map
	 */
	private static final HistoryAccessOption HISTORY_ACCESS_OPTION_NULL = HistoryAccessOption.readHeadUnbranched();

	public CommitResolvingStorageSystem(IStorageSystem storageSystem,
			StorageCacheProvider.StorageSystemCacheProvider storageSystemCacheProvider,
			CommitResolver commitResolver,
			StorageCacheConfiguration cacheConfiguration) throws StorageException {
		super(storageSystem, storageSystemCacheProvider, cacheConfiguration);
		this.commitResolver = commitResolver;
	}

	@Override
	public <T extends IProjectIndex> T openProjectIndex(
			Class<T> indexClass,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Both overloads send the requested option through resolution, with the cache when it is
		// enabled, before the index is opened.
		return super.openProjectIndex(indexClass,
				resolveHistoryAccessOptionCached(historyAccessOption, indexClass, Optional.empty()));
	}

	@Override
	public <T extends IProjectIndexWithDynamicName> T openProjectIndex(
			Class<T> indexClass, String indexName,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return super.openProjectIndex(indexClass, indexName,
				resolveHistoryAccessOptionCached(historyAccessOption, indexClass, Optional.of(indexName)));
	}

	/** Resolves the history access option using the {@link CommitResolver#resolveCommit} method and caches the result if caching is enabled and no index name is given. */
	public HistoryAccessOption resolveHistoryAccessOptionCached(HistoryAccessOption historyAccessOption,
			Class<? extends IStorageIndex> indexClass, Optional<String> indexName) throws StorageException {
		// With caching off, or for a dynamically named index, every call asks the CommitResolver again.
		if (!this.cacheConfiguration.cacheHistoryAccessOptions() || indexName.isPresent()) {
			return resolveHistoryAccessOption(historyAccessOption, indexClass, indexName);
		}

		ImmutablePair<Class<? extends IStorageIndex>, HistoryAccessOption> cacheKey = new ImmutablePair<>(indexClass,
				historyAccessOption);

		HistoryAccessOption cachedResult = cachedResolvedHistoryAccessOptions.get(cacheKey);
		// This is a reference comparison against the sentinel instance. A match means the cached
		// result was null; any other non-null value is a real resolution.
		if (cachedResult == HISTORY_ACCESS_OPTION_NULL) {
			return null;
		} else if (cachedResult != null) {
			return cachedResult;
		}

		cachedResult = resolveHistoryAccessOption(historyAccessOption, indexClass, indexName);
		// Two threads may resolve the same key at once. Only the first value is kept, but each
		// caller still returns the value it computed itself.
		cachedResolvedHistoryAccessOptions.putIfAbsent(cacheKey,
				Objects.requireNonNullElse(cachedResult, HISTORY_ACCESS_OPTION_NULL));

		return cachedResult;
	}

	/** Resolves the history access option using the {@link CommitResolver#resolveCommit} method. */
	HistoryAccessOption resolveHistoryAccessOption(HistoryAccessOption historyAccessOption,
			Class<? extends IStorageIndex> indexClass, Optional<String> indexName) throws StorageException {
		if (historyAccessOption == null) {
			return null;
		}

		// Unbranched and write-mode options are returned unchanged without calling the resolver,
		// so they are also cached as themselves.
		if (historyAccessOption.isUnbranched() || historyAccessOption.isWriteMode()) {
			// these are final
			return historyAccessOption;
		}

		CommitDescriptor resolvedCommit;
		if (indexName.isPresent()) {
			resolvedCommit = commitResolver.resolveCommit(historyAccessOption, indexClass, indexName.get(), this);
		} else {
			resolvedCommit = commitResolver.resolveCommit(historyAccessOption, indexClass, this);
		}

		// The resolved commit is turned into a read option, so the result of this path is always a
		// read option.
		return IndexUtils.createReadHistoryAccessOption(resolvedCommit);
	}

}
