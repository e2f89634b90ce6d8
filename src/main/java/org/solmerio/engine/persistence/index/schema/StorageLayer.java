package org.solmerio.engine.persistence.index.schema;

import java.io.File;
import java.util.Optional;

import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.ParentedStorageSystem;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Manages access to the underlying storages. This includes both the means to
 * retrieve the low-level storage providers as well as the project and global
 * indices.
 */
public class StorageLayer {
	/** Unique id used to distinguish the global index in storages. */
	public static final String GLOBAL_PARTITION = "__global__";

	/** Provider of the raw storage systems. */
	private final IStorageSystemProvider rawStorageSystemProvider;

	/** Data structure used for caching */
	private final StorageCacheProvider storageCacheProvider;

	/** Message broker of this storage layer */
	private final IMessageBroker messageBroker;

	/** Directory of storage (may be null) */
	private final File storageDirectory;

	/** Constructor. */
	public StorageLayer(IStorageSystemProvider rawStorageSystemProvider,
			StorageCacheProvider storageCacheProvider, IMessageBroker messageBroker) {
		// No storage directory is kept, so getStorageDirectory returns the empty optional for
		// layers built this way.
		this(rawStorageSystemProvider, storageCacheProvider, messageBroker, null);
	}

	/** Constructor. */
	public StorageLayer(IStorageSystemProvider rawStorageSystemProvider,
			StorageCacheProvider storageCacheProvider, IMessageBroker messageBroker,
			File storageDirectory) {
		this.rawStorageSystemProvider = rawStorageSystemProvider;
		this.storageCacheProvider = storageCacheProvider;
		this.messageBroker = messageBroker;
		this.storageDirectory = storageDirectory;
	}

	/**
	 * Returns the raw storage system provider backing this storage layer. Prefer
	 * accessing the storage layer through a dedicated operation.
	 */
	public IStorageSystemProvider getRawStorageSystemProvider() {
		return rawStorageSystemProvider;
	}

	/**
	 * Returns the storage cache provider backing this storage layer. Prefer
	 * accessing the storage layer through a dedicated operation.
	 */
	public StorageCacheProvider getStorageCacheProvider() {
		return storageCacheProvider;
	}

	/**
	 * Returns the message broker of this storage layer. Prefer accessing the
	 * storage layer through a dedicated operation.
	 */
	public IMessageBroker getMessageBroker() {
		return messageBroker;
	}

	/** Provides access to the raw global storage system. */
	public IStorageSystem openRawGlobalStorageSystem() throws StorageException {
		return rawStorageSystemProvider.openStorageSystem(GLOBAL_PARTITION);
	}

	/**
	 * Provides access to the global partition as a schema aware storage system
	 * using the global partition's cache provider.
	 */
	public SchemaAwareStorageSystem openGlobalStorageSystem() throws StorageException {
		// This goes through openStorageSystem, so a parent named in the global schema is honoured,
		// unlike openRawGlobalStorageSystem.
		return new SchemaAwareStorageSystem(openStorageSystem(GLOBAL_PARTITION),
				getStorageSystemCacheProvider(GLOBAL_PARTITION));
	}

	/** Returns the cache provider for the given storage system. */
	public StorageCacheProvider.StorageSystemCacheProvider getStorageSystemCacheProvider(String storageName) {
		return storageCacheProvider.getCacheProvider(storageName);
	}

	/** Saves the given index schema as the one for the global storage system. */
	public void saveGlobalIndexSchema(IndexSchema indexSchema) throws StorageException {
		// The schema is written to the raw partition, because openStorageSystem starts by loading
		// the schema that is stored there.
		indexSchema.save(rawStorageSystemProvider.openStorageSystem(GLOBAL_PARTITION));
	}

	/**
	 * Opens the global index implementing the given interface with the given
	 * history access option.
	 */
	public <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexInterface,
			HistoryAccessOption historyOption) throws StorageException {
		// Every call opens a fresh global storage system and loads its schema again.
		return openGlobalStorageSystem().openGlobalIndex(indexInterface, historyOption);
	}

	/**
	 * Equivalent to call {@link #openGlobalIndex(Class, HistoryAccessOption)} with a
	 * null access option.
	 */
	public <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexInterface)
			throws StorageException {
		// The null option is passed through unchanged.
		return openGlobalIndex(indexInterface, null);
	}

	/**
	 * Creates storage system for given storage name. If the schema names a parent
	 * storage system, the result is backed by the parent as well.
	 */
	public IStorageSystem openStorageSystem(String partition) throws StorageException {
		IStorageSystem rawStorageSystem = openRawStorageSystem(partition);

		// The schema is read from the partition's own raw storage; it names the parent, if any.
		IndexSchema schema = IndexSchema.load(openRawStorageSystem(partition));
		Optional<String> parentName = schema.getParentStorageSystemName();
		if (!parentName.isPresent()) {
			// Without a parent the raw system is returned unwrapped, so callers may get either
			// type.
			return rawStorageSystem;
		}
		// The parent is opened raw, so only one level of parent is followed; a parent's own parent
		// is ignored.
		IStorageSystem parentStorageSystem = openRawStorageSystem(parentName.get());

		return new ParentedStorageSystem(rawStorageSystem, parentStorageSystem,
				schema);
	}

	/** Opens the raw storage system with the given name. */
	public IStorageSystem openRawStorageSystem(String partition) throws StorageException {
		return rawStorageSystemProvider.openStorageSystem(partition);
	}

	/**
	 * Given a project identifier, a new schema aware project storage system is
	 * returned.
	 */
	public SchemaAwareStorageSystem openProjectStorageSystem(String partition)
			throws StorageException {
		// A missing schema is rethrown with its own type and a hint about the project name; any
		// other storage failure is wrapped with the partition name.
		try {
			return new SchemaAwareStorageSystem(openStorageSystem(partition),
					getStorageSystemCacheProvider(partition));
		} catch (SchemaNotFoundException e) {
			throw new SchemaNotFoundException(
					"Storage schema not found for project '" + partition
							+ "'." + "Probably, the name of the project was misspelled "
							+ "or the project does not exist.",
					e);
		} catch (StorageException e) {
			throw new StorageException(
					"Error creating storage system for project '" + partition + "'", e);
		}

	}

	/** Saves the given index schema to be connected to the given name */
	public void saveProjectIndexSchema(String name, IndexSchema schema)
			throws StorageException {
		// The schema is written raw for the same reason as the global schema: opening the
		// partition normally first reads its schema.
		schema.save(openRawStorageSystem(name));
	}

	/** Decorates the backing storage system provider */
	public StorageLayer decorate(IStorageSystemProviderDecorator decorator) {
		// The decorated layer shares this layer's cache provider and message broker; only the
		// storage system provider is replaced.
		return new StorageLayer(decorator.decorate(rawStorageSystemProvider),
				storageCacheProvider, messageBroker, storageDirectory);
	}

	/**
	 * Returns the storage directory. Returns the empty optional if no storage
	 * directory was given.
	 */
	public Optional<File> getStorageDirectory() {
		return Optional.ofNullable(storageDirectory);
	}

}
