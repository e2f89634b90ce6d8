/*
 * Wraps a target storage system so that opening a store returns a view chosen by the migrator
 * registered under that store's name. Pointwise migrators wrap the target store directly. Batch
 * and multi-store migrators buffer writes in temporary stores from tempStoreFactory, and those
 * writes reach the target only when batchMigrate runs, so it must follow all writes. All input
 * store names of one multi-store migrator share a single MultiStoreMigratingStorageSystem.
 */
package org.solmerio.engine.index.migration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.factory.IFactory;

/**
 * A wrapper for a storage system that applies the storage migrations
 * automatically.
 */
public class MigratingStorageSystem implements IStorageSystem {

	/**
	 * Every batch store created by openStore is added here, and batchMigrate visits them in
	 * creation order.
	 */
	private final List<BatchMigratingStore> batchMigratingStores = new ArrayList<>();

	/**
	 * A map from input store names to multi store migrating storage systems that
	 * provide access to these stores.
	 */
	private final Map<String, MultiStoreMigratingStorageSystem> multiStoreMigratingStorageSystemByName = new HashMap<>();

	/**
	 * Keyed by store name; a name with no entry is opened without migration.
	 */
	private final Map<String, IStorageMigrator> storageMigrators;

	private final IFactory<IStore, StorageException> tempStoreFactory;
	private final IStorageSystem targetStorageSystem;
	private final IndexSchema schema;

	/** Creates a new instance. */
	protected MigratingStorageSystem(EStorageSystemVersion storageSystemVersion, IStorageSystem targetStorageSystem,
									 IndexSchema schema,
			IFactory<IStore, StorageException> tempStoreFactory, Map<String, IStorageMigrator> storageMigrators) {
		this.targetStorageSystem = targetStorageSystem;
		this.tempStoreFactory = tempStoreFactory;
		this.storageMigrators = storageMigrators;
		this.schema = schema;

		// A migrator built for another version fails here, at construction, rather than later
		// during a migration.
		storageMigrators.values().forEach(storageMigrator -> CCSMAssert.isTrue(
				storageMigrator.getVersion() == storageSystemVersion,
				() -> "Storage system version of storage migrator " + storageMigrator.getVersion()
						+ " and storage system version of the migrating storage system " + storageSystemVersion
						+ " must match "));

	}

	/**
	 * Batch-migrates all stores, whose migration has been deferred using batch
	 * migration.
	 */
	public void batchMigrate() throws StorageException {
		for (BatchMigratingStore batchMigratingStore : batchMigratingStores) {
			batchMigratingStore.batchMigrate();
		}
		// Several input names map to the same system, so distinct() runs each multi-store
		// migration once; for example, inputs A and B sharing one system give one migrate call,
		// not two.
		for (MultiStoreMigratingStorageSystem storageSystem : multiStoreMigratingStorageSystemByName.values().stream()
				.distinct().toList()) {
			storageSystem.batchMigrate();
		}
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String name) throws StorageException {
		// This is null when no migrator is registered for the name, which falls through to
		// getSimpleMigratingStore and returns the target store unwrapped.
		IStorageMigrator storageMigrator = getStorageMigrator(name);
		IStore migratedStore;
		if (storageMigrator instanceof IMultiStoreMigrator) {
			migratedStore = getMultiStoreMigratingStore(name, (IMultiStoreMigrator) storageMigrator);
		} else {
			migratedStore = getSimpleMigratingStore(name, storageMigrator);
		}
		return migratedStore;
	}

	/** Returns the store migrator for a given store name. */
	private IStorageMigrator getStorageMigrator(String name) {
		return storageMigrators.entrySet().stream().filter(entry -> entry.getKey().equals(name))
				.map(Map.Entry::getValue).findFirst().orElse(null);
	}

	/** Gets the migrating store that wraps the given store for a multi store migrator. */
	private IStore getMultiStoreMigratingStore(String storeName, IMultiStoreMigrator multiStoreMigrator)
			throws StorageException {
		MultiStoreMigratingStorageSystem storageSystem = multiStoreMigratingStorageSystemByName.get(storeName);
		// The system is created once and registered under each input name of its migrator, so
		// opening another of those inputs reuses the same temporary stores.
		if (storageSystem == null) {
			storageSystem = new MultiStoreMigratingStorageSystem(multiStoreMigrator, targetStorageSystem,
					tempStoreFactory);
			for (String inputStoreName : multiStoreMigrator.getInputStoreNames()) {
				multiStoreMigratingStorageSystemByName.put(inputStoreName, storageSystem);
			}
		}
		// This returns the temporary input store, not the target store, and it throws
		// StorageException if the name is not one of the migrator's inputs.
		return storageSystem.openStore(storeName);
	}

	/** Returns a migrating store for a simple (pointwise or batch) migration. */
	private IStore getSimpleMigratingStore(String name, IStorageMigrator storageMigrator) throws StorageException {
		// The target store is opened even for batch migrators, because BatchMigratingStore later
		// copies its migrated result into it.
		IStore migratedStore = targetStorageSystem.openStore(name);
		if (storageMigrator instanceof IPointwiseStorageMigrator) {
			migratedStore = new PointwiseMigratingStore(migratedStore, (IPointwiseStorageMigrator) storageMigrator);
		} else if (storageMigrator instanceof IBatchStorageMigrator) {
			BatchMigratingStore batchMigratingStore = new BatchMigratingStore(tempStoreFactory, migratedStore, name, schema,
					(IBatchStorageMigrator) storageMigrator);
			// Recording the store lets batchMigrate migrate and copy its buffered data; otherwise
			// those writes would stay in temporary stores.
			batchMigratingStores.add(batchMigratingStore);
			migratedStore = batchMigratingStore;
		}
		return migratedStore;
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String storeName) {
		// This wrapper does not support removing stores or reporting a storage system id.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	public int getStorageSystemId() {
		throw new UnsupportedOperationException();
	}
}
