package org.solmerio.engine.persistence.index.schema;

import org.solmerio.engine.persistence.cache.StorageCacheProvider.StorageSystemCacheProvider;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** The schema aware storage system holding the global indexes. */
public class GlobalStorageSystem extends SchemaAwareStorageSystem {

	/** Constructor. */
	public GlobalStorageSystem(IStorageSystem storageSystem, StorageSystemCacheProvider cacheProvider)
			throws StorageException {
		super(storageSystem, cacheProvider);
	}

	/** Opens the global index of the given class. */
	public <T extends IGlobalIndex> T openGlobalIndex(Class<T> indexClass) throws StorageException {
		return openGlobalIndex(indexClass, null);
	}
}
