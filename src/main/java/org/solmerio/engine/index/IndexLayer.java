package org.solmerio.engine.index;

import java.io.File;
import java.util.Optional;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.core.CommitChildrenIndex;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.CommitResolver;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.performance.GlobalPerformanceIndex;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.performance.ProjectPerformanceIndex;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.GlobalAnalysisProgressIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.cache.StorageCacheConfiguration;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.IndexSchemaCache;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.ParentedStorageSystem;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.readcache.ReadCachingStorageSystem;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Layer to be used in the indexing system to open stores.
 */
public class IndexLayer {

	/**
	 * Partition name used for the global storage system.
	 */
	public static final String GLOBAL_PARTITION = "__global__";

	/** See field accessor. The raw storage system provider; parent storage systems are handled separately. */
	private final IStorageSystemProvider rawStorageSystemProvider;

	/**
	 * See field accessor.
	 * <p>
	 * The directory used by the storage system provider, or <code>null</code> if none was given.
	 */
	private final File storageDirectory;

	/** The cache used to store buffered index entries and other cached data. */
	private final StorageCacheProvider storageCacheProvider;

	/**
	 * Only stored, returned by getMessageBroker and handed on by decorate; this class never calls
	 * it.
	 */
	private final IMessageBroker messageBroker;

	/**
	 * Created lazily on first use and then reused. Guarded by this object's lock through the
	 * synchronized openGlobalStorageSystem.
	 */
	private GlobalStorageSystem globalStorageSystem;

	/** Constructor */
	public IndexLayer(IStorageSystemProvider rawStorageSystemProvider, StorageCacheProvider storageCacheProvider,
			IMessageBroker messageBroker) {
		// A null storage directory makes getStorageDirectory return an empty Optional.
		this(rawStorageSystemProvider, storageCacheProvider, messageBroker, null);
	}

	/** Constructor */
	public IndexLayer(IStorageSystemProvider rawStorageSystemProvider, StorageCacheProvider cacheProvider,
			IMessageBroker messageBroker, File storageDirectory) {
		this.rawStorageSystemProvider = rawStorageSystemProvider;
		this.storageCacheProvider = cacheProvider;
		this.messageBroker = messageBroker;
		this.storageDirectory = storageDirectory;
	}

	/**
	 * Opens a non-history index from the project's storage system without commit resolving. USE WITH CARE!
	 */
	public <T extends IProjectIndex> T openNonHistorizedProjectIndex(Class<T> indexClass, IProjectId projectId)
			throws StorageException {
		// The null history access option opens the index directly on the project storage system,
		// without history or commit resolving.
		return openNonCommitResolvingProjectStorageSystem(projectId).openProjectIndex(indexClass, null);
	}

	/**
	 * Opens a non-history index from the project's storage system without commit resolving. USE WITH CARE!
	 */
	public <T extends IProjectIndex> T openNonHistorizedProjectIndex(Class<T> indexClass, ProjectInfo project)
			throws StorageException {
		return openNonCommitResolvingProjectStorageSystem(project.getInternalId()).openProjectIndex(indexClass, null);
	}

	/** Opens the meta index of a project. */
	public MetaIndex openMetaIndex(IProjectId projectId) throws StorageException {
		return openNonHistorizedProjectIndex(MetaIndex.class, projectId);
	}

	/** Opens the global meta index. */
	public MetaIndex openMetaIndex() throws StorageException {
		return openGlobalIndex(MetaIndex.class);
	}

	/** Returns the global storage system. */
	public synchronized GlobalStorageSystem openGlobalStorageSystem() throws StorageException {
		// The lock makes all concurrent callers share one instance. If construction throws, the
		// field stays null and the next call tries again.
		if (globalStorageSystem == null) {
			globalStorageSystem = new GlobalStorageSystem(openStorageSystem(GLOBAL_PARTITION),
					getStorageSystemCacheProvider(GLOBAL_PARTITION));
		}
		return globalStorageSystem;
	}

	/**
	 * Returns the storage system for the given project without commit resolving. USE WITH CARE!
	 */
	public ProjectStorageSystem openNonCommitResolvingProjectStorageSystem(IProjectId projectId)
			throws StorageException {
		// Every call does a lookup in the global project index to get the internal ID.
		return openNonCommitResolvingProjectStorageSystem(resolveToInternalProjectId(projectId));
	}

	/**
	 * Returns the storage system for the given project without commit resolving. USE WITH CARE!
	 */
	public ProjectStorageSystem openNonCommitResolvingProjectStorageSystem(InternalProjectId projectId)
			throws StorageException {
		// The internal ID's string form names both the storage system and its cache, so it must
		// not be null.
		CCSMAssert.isNotNull(projectId);
		try {
			return new ProjectStorageSystem(openStorageSystem(projectId.toString()),
					getStorageSystemCacheProvider(projectId.toString()));
		} catch (SchemaNotFoundException e) {
			// The schema error is rethrown with the same exception type, the project ID and the
			// original cause. Callers can still tell a missing schema apart from other storage
			// errors.
			throw new SchemaNotFoundException("Storage schema not found for project '" + projectId
					+ "'." + "Probably, the name of the project was misspelled or the project does not exist.", e);
		} catch (StorageException e) {
			// Other storage failures are wrapped with the project ID. The cause is kept.
			throw new StorageException("Error creating storage system for project '" + projectId + "'", e);
		}
	}

	/**
	 * Opens a store system and transparently includes the parent storage system.
	 */
	private IStorageSystem openStorageSystem(String storageSystemName) throws StorageException {
		// The raw storage system is opened first because its index schema says whether a parent
		// storage system exists.
		IStorageSystem storageSystem = rawStorageSystemProvider.openStorageSystem(storageSystemName);

		// The schema is read through the cache of the same storage system name, so the save
		// methods below write through that same cache entry.
		var schemaCache = getStorageSystemCacheProvider(storageSystemName)
				.getCacheAccess(IndexSchemaCache.class);
		IndexSchema indexSchema = IndexSchema.load(storageSystem, schemaCache);
		Optional<String> parentStorageSystemName = indexSchema.getParentStorageSystemName();
		// Without a parent, the raw storage system is returned unwrapped.
		if (parentStorageSystemName.isEmpty()) {
			return storageSystem;
		}
		// The parent is opened from the raw provider, so only one parent level is followed. A
		// parent's own parent is not added.
		return new ParentedStorageSystem(storageSystem,
				rawStorageSystemProvider.openStorageSystem(parentStorageSystemName.get()), indexSchema);
	}

	/**
	 * Opens a store system without the parent storage system specified in the store's schema. NEVER USE THIS METHOD
	 * FOR MODIFYING INCOMING DATA! There is no guarantee that this data is consistent!
	 */
	public IStorageSystem openRawProjectStorageSystem(InternalProjectId internalId) throws StorageException {
		// Skips schema loading and parent wrapping, and uses no schema cache.
		return rawStorageSystemProvider.openStorageSystem(internalId.toString());
	}

	/**
	 * Opens the global storage system without the parent storage system specified in the store's schema. NEVER USE
	 * THIS METHOD FOR MODIFYING INCOMING DATA! Modifying this storage system may result in inconsistent data!
	 */
	public IStorageSystem openRawGlobalStorageSystem() throws StorageException {
		return rawStorageSystemProvider.openStorageSystem(GLOBAL_PARTITION);
	}

	/** Returns the cache provider for the given storage system */
	public StorageCacheProvider.StorageSystemCacheProvider getStorageSystemCacheProvider(String storageSystemName) {
		return storageCacheProvider.getCacheProvider(storageSystemName);
	}

	/**
	 * Returns a {@link CommitDescriptorIndex}.
	 */
	public CommitDescriptorIndex openCommitDescriptorIndex(InternalProjectId projectId) throws StorageException {
		// Each maintenance call gets a fresh empty in-memory store, so nothing written through it
		// outlives the returned index.
		if (SchedulingConstants.isMaintenance(projectId)) {
			// for maintenance, use a new non-persistent in-memory store
			return new CommitDescriptorIndex(new InMemoryStore());
		}
		return openNonHistorizedProjectIndex(CommitDescriptorIndex.class, projectId);
	}

	/** Returns a {@link CommitChildrenIndex}. */
	public CommitChildrenIndex openCommitChildrenIndex(InternalProjectId projectId) throws StorageException {
		if (SchedulingConstants.isMaintenance(projectId)) {
			return new CommitChildrenIndex(new InMemoryStore());
		}
		return openNonHistorizedProjectIndex(CommitChildrenIndex.class, projectId);
	}

	/** Returns the {@link PerformanceIndexBase} for the given project ID. */
	public PerformanceIndexBase openPerformanceIndex(IProjectId projectId) throws StorageException {
		// Maintenance performance data goes to the global index, not to a project one.
		if (SchedulingConstants.isMaintenance(projectId)) {
			return openGlobalIndex(GlobalPerformanceIndex.class);
		}
		return openNonHistorizedProjectIndex(ProjectPerformanceIndex.class, projectId);
	}

	/**
	 * Returns a project index
	 */
	public ProjectIndex openProjectIndex() throws StorageException {
		return openGlobalIndex(ProjectIndex.class);
	}

	/**
	 * Resolve the given project ID to its {@link ProjectInfo}.
	 */
	public ProjectInfo resolveProject(IProjectId projectId) throws StorageException {
		CCSMAssert.isNotNull(projectId);
		return openProjectIndex().resolveProject(projectId);
	}

	/**
	 * Resolve project ID to internal ID.
	 */
	public InternalProjectId resolveToInternalProjectId(IProjectId projectId) throws StorageException {
		CCSMAssert.isNotNull(projectId);
		return openProjectIndex().resolveToInternalId(projectId);
	}

	/**
	 * Resolve project ID to primary public ID.
	 */
	public PublicProjectId resolveToPrimaryPublicProjectId(IProjectId projectId) throws StorageException {
		CCSMAssert.isNotNull(projectId);
		ProjectInfo projectInfo = openProjectIndex().resolveProject(projectId);
		return projectInfo.getPrimaryPublicId();
	}

	/** Opens the index of the given class in the global storage system. */
	public <T extends IGlobalIndex> T openGlobalIndex(Class<T> clazz) throws StorageException {
		return openGlobalStorageSystem().openGlobalIndex(clazz);
	}

	/**
	 * Returns the {@link AnalysisProgressIndexBase} for the given project.
	 */
	public AnalysisProgressIndexBase openProgressIndex(IProjectId projectId) throws StorageException {
		// Maintenance progress is tracked in the global index, not in a project one.
		if (SchedulingConstants.isMaintenance(projectId)) {
			return this.openGlobalIndex(GlobalAnalysisProgressIndex.class);
		}
		return openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class, projectId);
	}

	/** Returns the {@link BranchAnalysisStateIndex} for the given project ID. */
	public BranchAnalysisStateIndex openBranchAnalysisStateIndex(InternalProjectId projectId) throws StorageException {
		if (SchedulingConstants.isMaintenance(projectId)) {
			// As for commit descriptors, every maintenance call starts from an empty in-memory
			// store.
			return new BranchAnalysisStateIndex(new InMemoryStore());
		}
		return openNonHistorizedProjectIndex(BranchAnalysisStateIndex.class, projectId);
	}

	/**
	 * Opens the {@link AnalysisProfileIndex} which stores all analysis profiles
	 * 
	 * @return The current analysis profile index
	 */
	public AnalysisProfileIndex openAnalysisProfileIndex() throws StorageException {
		return openGlobalIndex(AnalysisProfileIndex.class);
	}

	/** Returns the used {@link StorageCacheProvider}. */
	public StorageCacheProvider getStorageCacheProvider() {
		return storageCacheProvider;
	}

	/** Getter. */
	public IStorageSystemProvider getRawStorageSystemProvider() {
		return rawStorageSystemProvider;
	}

	/**
	 * Opens the given project with the given caching and commit resolving.
	 */
	public CommitResolvingStorageSystem openProjectStorageSystem(IProjectId projectId,
			StorageCacheConfiguration cacheConfiguration) throws StorageException {
		CCSMAssert.isNotNull(projectId);
		IStorageSystem storageSystem = openNonCommitResolvingProjectStorageSystem(projectId);
		// A read cache is added only for a positive size. Zero or a negative size means reads go
		// straight to the storage system.
		if (cacheConfiguration.maximumStoreCacheSize() > 0) {
			storageSystem = new ReadCachingStorageSystem(storageSystem, cacheConfiguration.maximumStoreCacheSize());
		}
		// The ID is resolved a second time so the cache provider is keyed by the internal ID
		// string. That is the same key openNonCommitResolvingProjectStorageSystem uses.
		return new CommitResolvingStorageSystem(storageSystem,
				getStorageSystemCacheProvider(resolveToInternalProjectId(projectId).toString()), new CommitResolver(),
				cacheConfiguration);
	}

	/**
	 * Opens the storage system of the given project with no caching and commit resolving.
	 */
	public CommitResolvingStorageSystem openProjectStorageSystem(ProjectInfo project) throws StorageException {
		// The internal ID is taken from the ProjectInfo and then still resolved through the
		// project index.
		return openProjectStorageSystem(project.getInternalId(), StorageCacheConfiguration.NO_CACHING);
	}

	/**
	 * {@link #openProjectStorageSystem(ProjectInfo)} with resolving project info
	 */
	public CommitResolvingStorageSystem openProjectStorageSystem(IProjectId projectId) throws StorageException {
		return openProjectStorageSystem(projectId, StorageCacheConfiguration.NO_CACHING);
	}

	/**
	 * Opens the given index of the given project with the given history access option.
	 */
	public <T extends IProjectIndex> T openProjectIndex(
			ProjectInfo project, Class<T> indexClass,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return openProjectStorageSystem(project)
				.openProjectIndex(indexClass, historyAccessOption);
	}

	/**
	 * Opens the given dynamically named index of the given project with the given history access option.
	 */
	public <T extends IProjectIndexWithDynamicName> T openProjectIndex(
			IProjectId projectId, Class<T> indexClass, String indexName,
			HistoryAccessOption historyAccessOption) throws StorageException {
		InternalProjectId resolvedProjectId = resolveToInternalProjectId(projectId);
		// A project that cannot be resolved is turned into a StorageException here, instead of
		// being passed on as null.
		if (resolvedProjectId == null) {
			throw new StorageException("Project with ID " + projectId + " cannot be resolved.");
		}
		// openProjectStorageSystem resolves the already internal ID once more.
		return openProjectStorageSystem(resolvedProjectId).openProjectIndex(indexClass, indexName, historyAccessOption);
	}

	/**
	 * Opens the given index of the given project with the given history access option.
	 */
	public <T extends IProjectIndex> T openProjectIndex(
			IProjectId projectId, Class<T> indexClass,
			HistoryAccessOption historyAccessOption) throws StorageException {
		InternalProjectId resolvedProjectId = resolveToInternalProjectId(projectId);
		if (resolvedProjectId == null) {
			throw new StorageException("Project with ID " + projectId + " cannot be resolved.");
		}
		return openProjectStorageSystem(resolvedProjectId)
				.openProjectIndex(indexClass, historyAccessOption);
	}

	/** Returns the {@link IMessageBroker} used for this index layer. */
	public IMessageBroker getMessageBroker() {
		return messageBroker;
	}

	/**
	 * Saves the given {@link IndexSchema} to the global storage system overwriting already existing
	 * partition-schema:index mappings.
	 *
	 * @param indexSchema the new schema
	 * @throws StorageException if any error occurs while writing
	 */
	public void saveGlobalIndexSchema(IndexSchema indexSchema) throws StorageException {

		// Uses the same schema cache access that openStorageSystem reads through for the global
		// partition.
		SynchronizedCacheAccess<IndexSchemaCache> indexSchemaCache = getStorageSystemCacheProvider(GLOBAL_PARTITION)
				.getCacheAccess(IndexSchemaCache.class);

		// Written to the raw global storage system, so the schema is stored in that system itself
		// and not through a parent wrapper.
		indexSchema.save(rawStorageSystemProvider.openStorageSystem(GLOBAL_PARTITION), indexSchemaCache);
	}

	/**
	 * Saves the given {@link IndexSchema} to the storage system of the given project overwriting already existing
	 * partition-schema:index mappings.
	 *
	 * @param projectId                 the ID of the project
	 * @param indexSchema               the new schema
	 * @throws StorageException if any error occurs while writing
	 */
	public void saveProjectIndexSchema(IProjectId projectId, IndexSchema indexSchema) throws StorageException {
		InternalProjectId internalProjectId = resolveToInternalProjectId(projectId);
		// The cache is keyed by the internal ID string, matching the key used when the project's
		// storage system is opened.
		SynchronizedCacheAccess<IndexSchemaCache> indexSchemaCache =
				getStorageSystemCacheProvider(internalProjectId.toString())
						.getCacheAccess(IndexSchemaCache.class);
		// Saved to the raw project storage system, not to a parented one.
		indexSchema.save(openRawProjectStorageSystem(internalProjectId), indexSchemaCache);
	}

	/**
	 * Decorates the raw storage system provider with the given decorator. Returns a new index layer.
	 */
	public IndexLayer decorate(IStorageSystemProviderDecorator decorator) {
		// The new layer shares this layer's cache provider and message broker. It does not share
		// the lazily created global storage system, so it opens its own on first use.
		return new IndexLayer(decorator.decorate(rawStorageSystemProvider), storageCacheProvider, messageBroker,
				storageDirectory);
	}

	/**
	 * Returns the storage directory, if one was given.
	 */
	public Optional<File> getStorageDirectory() {
		return Optional.ofNullable(storageDirectory);
	}
}
