package org.solmerio.engine.index.migration;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * An aggregating storage system that buffers the data in several temporary
 * stores before aggregating it in a set of real target stores.
 */
public class MultiStoreMigratingStorageSystem implements IStorageSystem {

	private final IMultiStoreMigrator multiStoreMigrator;
	private final IStorageSystem targetStorageSystem;

	private final Map<String, IStore> temporaryInputStores;
	private final Map<String, IStore> temporaryOutputStores;

	/** Creates a new instance. */
	public MultiStoreMigratingStorageSystem(IMultiStoreMigrator multiStoreMigrator, IStorageSystem targetStorageSystem,
			IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		this.multiStoreMigrator = multiStoreMigrator;
		this.targetStorageSystem = targetStorageSystem;

		// One temporary store is created per input name and per output name up front.
		temporaryInputStores = new HashMap<>();
		temporaryOutputStores = new HashMap<>();
		for (String storeName : multiStoreMigrator.getInputStoreNames()) {
			temporaryInputStores.put(storeName, tempStoreFactory.create());
		}
		for (String storeName : this.multiStoreMigrator.getOutputStoreNames()) {
			temporaryOutputStores.put(storeName, tempStoreFactory.create());
		}
	}

	/** Migrates the data and writes it to the target stores. */
	public void batchMigrate() throws StorageException {
		// Migrate the data
		multiStoreMigrator.migrate(temporaryInputStores, temporaryOutputStores);

		// Copy the data to the final store
		for (String storeName : multiStoreMigrator.getOutputStoreNames()) {
			// Target stores are opened and written only after the migrator has finished with all
			// stores.
			StorageUtils.copyStore(temporaryOutputStores.get(storeName), targetStorageSystem.openStore(storeName));
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * Provides only the temporary stores that should be migrated.
	 */
	@Override
	public IStore openStore(String name) throws StorageException {
		// Only input store names can be opened. Output names and any other name raise
		// StorageException.
		if (!temporaryInputStores.containsKey(name)) {
			throw new StorageException("Unknown store: " + name);
		}

		return temporaryInputStores.get(name);
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String storeName) {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	public int getStorageSystemId() {
		throw new UnsupportedOperationException();
	}
}
