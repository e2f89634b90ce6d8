package org.solmerio.engine.index.migration;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * An alternative interface for storage migrators.
 *
 * Batch migrators can do more complicated operations on a store.
 */
public interface IBatchStorageMigrator extends ISingleStoreMigrator {

	/**
	 * Aggregates data of the old store into a new store.
	 *
	 * @param oldStore
	 *            the old store, still having the old version
	 * @param newStore
	 *            the new store, being initially empty
	 * @param storeFactory
	 *            a factory to open additional temporary stores for this migrator
	 */
	void migrate(IStore oldStore, IStore newStore, IFactory<IStore, StorageException> storeFactory)
			throws StorageException;
}
