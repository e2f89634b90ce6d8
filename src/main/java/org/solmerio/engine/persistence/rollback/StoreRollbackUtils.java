package org.solmerio.engine.persistence.rollback;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/**
 * Rolls stores back to given timestamps per branch. Branched stores are rolled back by their branching layer, stores
 * of an {@link IRollbackableIndex} by the index itself; stores with {@link EStorageOption#NO_ROLLBACK} are kept.
 */
public class StoreRollbackUtils {

	/** Returns whether the store of the entry can be rolled back (or is never rolled back). */
	public static boolean supportsRollback(SchemaEntry entry) throws StorageException {
		return entry.usesOption(EStorageOption.NO_ROLLBACK) || entry.usesOption(EStorageOption.VIRTUAL)
				|| entry.isHistorized() || IRollbackableIndex.class.isAssignableFrom(entry.createIndexClass());
	}

	/** Rolls back all stores of the storage system's schema. */
	public static void performRollback(SchemaAwareStorageSystem storageSystem, Map<String, Long> timestampByBranch,
			UUID rollbackId) throws StorageException {
		IndexSchema schema = storageSystem.getSchema();
		for (String storeName : schema.getEntryNames()) {
			performRollback(storageSystem, storeName, schema, timestampByBranch, rollbackId);
		}
	}

	/** Rolls back the store with the given name, removing all data of commits after the branch's timestamp. */
	public static void performRollback(SchemaAwareStorageSystem storageSystem, String storeName, IndexSchema schema,
			Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		SchemaEntry entry = schema.getEntry(storeName);
		if (entry.usesOption(EStorageOption.NO_ROLLBACK) || entry.usesOption(EStorageOption.VIRTUAL)) {
			return;
		}
		if (entry.isHistorized()) {
			IBranchingLayer.create(storageSystem.openStore(storeName), entry).performRollback(timestampByBranch);
			return;
		}
		Class<? extends IStorageIndex> indexClass = entry.createIndexClass();
		if (!IRollbackableIndex.class.isAssignableFrom(indexClass)) {
			throw new StorageException("Store " + storeName + " does not support rollback");
		}
		IStorageIndex index = storageSystem.openIndex(indexClass, Optional.of(storeName), null, null);
		((IRollbackableIndex) index).performRollback(timestampByBranch, rollbackId);
	}
}
