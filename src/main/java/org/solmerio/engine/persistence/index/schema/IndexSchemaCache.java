package org.solmerio.engine.persistence.index.schema;

import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Cache for the {@link IndexSchema} of a storage system. */
public class IndexSchemaCache extends StorageCacheBase {

	/** Access to a cache that never keeps a schema, so each load reads the store. */
	public static final SynchronizedCacheAccess<IndexSchemaCache> UNCACHED_ACCESS = new SynchronizedCacheAccess<>(
			new IndexSchemaCache(false), null, null);

	/** Whether a loaded schema is kept. */
	private final boolean keepSchema;

	/** The cached schema or <code>null</code>. */
	private IndexSchema schema;

	/** Constructor. */
	public IndexSchemaCache() {
		this(true);
	}

	/** Constructor. */
	private IndexSchemaCache(boolean keepSchema) {
		this.keepSchema = keepSchema;
	}

	/** Returns the cached schema or loads it from the storage system. */
	/* package */ IndexSchema getOrLoad(IStorageSystem storageSystem) throws StorageException {
		if (schema != null) {
			return schema;
		}
		IndexSchema loadedSchema = IndexSchema.loadUncached(storageSystem);
		if (keepSchema) {
			schema = loadedSchema;
		}
		return loadedSchema;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void invalidateThreadSafe() {
		schema = null;
	}
}
