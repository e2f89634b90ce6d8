package org.solmerio.engine.persistence.index.schema;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.engine.persistence.cache.StorageCacheProvider.StorageSystemCacheProvider;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Storage system that opens indexes according to its {@link IndexSchema}: the store of an index is looked up in the
 * schema, wrapped according to the store's options and handed to the index's constructor (together with the cache
 * accesses named by {@link IndexWithCache}).
 */
public class SchemaAwareStorageSystem implements IStorageSystem {

	/** The underlying storage system. */
	private final IStorageSystem storageSystem;

	/** The schema. */
	private final IndexSchema schema;

	/** The caches of this storage system. */
	protected final StorageSystemCacheProvider cacheProvider;

	/** The abbreviator, created on first use. */
	private StorageStringAbbreviator abbreviator;

	/** Creates a storage system using the schema stored in the given storage system. */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem, StorageSystemCacheProvider cacheProvider)
			throws StorageException {
		this(storageSystem, IndexSchema.load(storageSystem, cacheProvider.getCacheAccess(IndexSchemaCache.class)),
				cacheProvider);
	}

	/** Creates a storage system using the given schema. */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem, IndexSchema schema,
			StorageSystemCacheProvider cacheProvider) {
		this.storageSystem = storageSystem;
		this.schema = schema;
		this.cacheProvider = cacheProvider;
	}

	/** Returns the schema. */
	public IndexSchema getSchema() {
		return schema;
	}

	/** Opens the raw store with the given name (no options applied). */
	@Override
	public IStore openStore(String storeName) throws StorageException {
		return storageSystem.openStore(storeName);
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String storeName) throws StorageException {
		storageSystem.removeStore(storeName);
	}

	/** {@inheritDoc} */
	@Override
	public int getStorageSystemId() {
		return storageSystem.getStorageSystemId();
	}

	/** Returns the abbreviator for strings of stores with {@link EStorageOption#ABBREVIATE_STRINGS}. */
	public synchronized StorageStringAbbreviator getAbbreviator() throws StorageException {
		if (abbreviator == null) {
			abbreviator = IndexSchema.createAbbreviator(storageSystem);
		}
		return abbreviator;
	}

	/**
	 * Opens the store with the given name from the given storage system, checking that it belongs to the index class,
	 * and applies the store options (see {@link IndexSchema#openStoreChecked(Class, String, IStorageSystem, boolean,
	 * HistoryAccessOption)}).
	 */
	public IStore openStoreChecked(String storeName, Class<? extends IStorageIndex> indexClass,
			IStorageSystem storageSystem, boolean allowRawHistorizedAccess, HistoryAccessOption historyAccessOption)
			throws StorageException {
		SchemaEntry entry = schema.getCheckedEntry(indexClass, storeName);
		return IndexSchema.applyStoreOptions(entry, storageSystem.openStore(storeName), allowRawHistorizedAccess,
				historyAccessOption, this::getAbbreviator, null);
	}

	/** Opens the branching layer of the historized store of the index class. */
	public IBranchingLayer openBranchingLayer(String storeName, Class<? extends IStorageIndex> indexClass)
			throws StorageException {
		SchemaEntry entry = schema.getCheckedEntry(indexClass, storeName);
		if (!entry.isHistorized()) {
			throw new StorageException("Store " + storeName + " is not historized");
		}
		return IBranchingLayer.create(openStore(storeName), entry);
	}

	/** Opens the branching layer of the historized store named by the annotation of the index class. */
	public IBranchingLayer openBranchingLayer(Class<? extends IStorageIndex> indexClass) throws StorageException {
		return openBranchingLayer(IStorageIndex.getIndexAnnotation(indexClass).name(), indexClass);
	}

	/** Opens the global index of the given class with the given history access option (may be null). */
	public <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass, HistoryAccessOption historyAccessOption)
			throws StorageException {
		return openIndex(indexClass, Optional.empty(), historyAccessOption, null);
	}

	/**
	 * Opens the index of the given class on the store of the given name (or the name of the class's annotation).
	 * The history access option is needed for historized stores.
	 */
	public <T extends IStorageIndex> T openIndex(Class<T> indexClass, Optional<String> storeName,
			HistoryAccessOption historyAccessOption, IStoreDecorator decorator) throws StorageException {
		return openIndex(indexClass, storeName, historyAccessOption, null, decorator);
	}

	/**
	 * Opens the index like {@link #openIndex(Class, Optional, HistoryAccessOption, IStoreDecorator)}; the store of a
	 * {@link EStorageOption#VIRTUAL} index is provided by the given opener.
	 */
	public <T extends IStorageIndex> T openIndex(Class<T> indexClass, Optional<String> storeName,
			HistoryAccessOption historyAccessOption,
			FunctionWithException<String, IStore, StorageException> virtualStoreOpener, IStoreDecorator decorator)
			throws StorageException {
		String name = storeName.orElseGet(() -> IStorageIndex.getIndexAnnotation(indexClass).name());
		SchemaEntry entry = schema.getCheckedEntry(indexClass, name);
		IStore store;
		if (entry.usesOption(EStorageOption.VIRTUAL)) {
			if (virtualStoreOpener == null) {
				throw new StorageException("Virtual store " + name + " can not be opened here");
			}
			store = virtualStoreOpener.apply(name);
		} else {
			store = openStore(name);
		}
		store = IndexSchema.applyStoreOptions(entry, store, false, historyAccessOption, this::getAbbreviator,
				decorator);
		T index = createIndex(indexClass, store);
		if (index instanceof IProjectIndexWithDynamicName dynamicNameIndex) {
			dynamicNameIndex.setName(name);
		}
		return index;
	}

	/**
	 * Creates the index on the store, handing the cache accesses of the classes named by {@link IndexWithCache} to
	 * the constructor.
	 */
	private <T extends IStorageIndex> T createIndex(Class<T> indexClass, IStore store) throws StorageException {
		IndexWithCache cacheAnnotation = indexClass.getAnnotation(IndexWithCache.class);
		Class<? extends StorageCacheBase>[] cacheClasses = new Class[0];
		if (cacheAnnotation != null) {
			cacheClasses = cacheAnnotation.value();
		}
		Class<?>[] parameterTypes = new Class<?>[cacheClasses.length + 1];
		Object[] arguments = new Object[cacheClasses.length + 1];
		parameterTypes[0] = IStore.class;
		arguments[0] = store;
		for (int i = 0; i < cacheClasses.length; i++) {
			parameterTypes[i + 1] = SynchronizedCacheAccess.class;
			arguments[i + 1] = cacheProvider.getCacheAccess(cacheClasses[i]);
		}
		try {
			Constructor<T> constructor = indexClass.getConstructor(parameterTypes);
			return constructor.newInstance(arguments);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof StorageException storageException) {
				throw storageException;
			}
			throw new StorageException("Could not create index " + indexClass.getName(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new StorageException("Could not create index " + indexClass.getName(), e);
		}
	}
}
