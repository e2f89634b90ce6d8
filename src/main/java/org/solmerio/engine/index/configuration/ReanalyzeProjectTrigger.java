package org.solmerio.engine.index.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.trigger.EPostTriggerSchedulerAction;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.IndexSchemaCache;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.rollback.StoreRollbackUtils;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.RemovalCostCapability;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Trigger to clean up and start reanalysis of stored project. This trigger is
 * privileged to prevent any operations on all partitions while this is running.
 */
public class ReanalyzeProjectTrigger extends PrivilegedTriggerBase {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Backup partition name */
	public static final String TEMPORARY_STORAGE_PREFIX = "re_analyze_temp_partition_";

	/** Name of the project store lock */
	public static final String PROJECT_STORE_LOCK_PREFIX = "re_analyze_project_store_";

	/** Name of the temporary store lock */
	public static final String TEMPORARY_STORE_LOCK_PREFIX = "re_analyze_temp_store_";

	/**
	 * Set of stores that should not be deleted after running a reanalysis. This is
	 * only relevant when the partition-wide deletion strategy with copying the
	 * backupped stores is used.
	 */
	private static final HashSet<String> STORES_TO_KEEP_AFTER_REANALYSIS = CollectionUtils.asHashSet("_meta",
			"string-abbreviation");

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		IStorageSystemProvider rawStorageSystemProvider = indexLayer.getRawStorageSystemProvider();

		// We use the internal project ID here rather than project ID as that is the
		// partition name.
		String projectName = jobDescriptor.getInternalProjectId().toString();

		// Open storage, first of all retrieve the schema
		IStorageSystem partition = rawStorageSystemProvider.openStorageSystem(projectName);
		// The schema is read from the partition before anything is removed. It stays in memory and
		// decides which stores get backed up and rolled back, even after the partition has been
		// recreated.
		IndexSchema schema = IndexSchema.load(partition, IndexSchemaCache.UNCACHED_ACCESS);

		// We mark the project as invalid for now, as we are now reanalyzing it anyway
		DeleteProjectTrigger.markProjectAsInvalid(jobDescriptor.getInternalProjectId(), messageBroker);

		Optional<RemovalCostCapability> removalCostCapability = rawStorageSystemProvider
				.getCapability(RemovalCostCapability.class);

		// If this capability indicates that it is somewhat cheap to delete stores,
		// delete every store that is not meta or backupped and then we can just use the
		// raw partition as the partition that has "rolled back" for every store
		if (removalCostCapability.isPresent() && removalCostCapability.get().isStoreRemovalCheap()) {
			// On the cheap-removal path, the kept stores (meta, string-abbreviation and BACKUP
			// stores) stay in place, so the same partition handle can be rolled back directly.
			reanalyzeUsingStoreDelete(partition, schema);
			rollbackRollbackableStoresInBackupAndInvalidateCaches(partition, schema);
		} else {
			try {
				// This path removes and recreates the whole partition, so the finally block below
				// reopens it instead of reusing the old handle.
				reanalyzeUsingPartitionDelete(rawStorageSystemProvider, partition, schema);
			} catch (Throwable t) {
				// If an error occurs here, we can really mess up the analysis, because the
				// storage is in a partial state (let's assume that backup succeeded, but
				// swapping out the production-partition with tmp-partition did not succeed),
				// so we restore the meta stored in the tmp partition to make sure that the
				// analysis is retriggered (and also to make sure that we definitely have _meta
				// in the partition that we are going to roll back).
				restoreMetaIndex(rawStorageSystemProvider);
				// The finally block still rolls back the reopened partition before this error
				// propagates.
				throw t;
			} finally {
				// This reloads the partition, as it has changed after re-analysis, as well as
				// rolling back all "rollback-able" stores.
				rollbackRollbackableStoresInBackupAndInvalidateCaches(rawStorageSystemProvider.openStorageSystem(
						projectName), schema);
			}
		}

	}

	/**
	 * Rolls all stores that should be rolled back by running
	 * {@link StoreRollbackUtils#performRollback}.
	 */
	private void rollbackRollbackableStoresInBackupAndInvalidateCaches(IStorageSystem partition, IndexSchema schema)
			throws StorageException {
		// performRollback uses a cache provider view to invalidate stores.
		StorageCacheProvider.StorageSystemCacheProvider cacheProvider = indexLayer.getStorageCacheProvider()
				.getCacheProvider(jobDescriptor.getInternalProjectId().toString());

		// Rollback goes through this schema-aware view so stores are invalidated via the project's
		// cache provider.
		var storageSystem = new SchemaAwareStorageSystem(partition, schema, cacheProvider);

		// Only stores flagged BACKUP and not NO_ROLLBACK are rolled back. _meta and
		// string-abbreviation are kept but not rolled back unless flagged BACKUP themselves.
		for (String storeName : schema.getEntryNames()) {
			if (schema.isStoreUsingOption(storeName, EStorageOption.BACKUP)
					&& !schema.isStoreUsingOption(storeName, EStorageOption.NO_ROLLBACK)) {

				// We call this here with a no-op callback, as we do not have changed data
				// sources that require us to reacted differently than to do a normal rollback
				StoreRollbackUtils.performRollback(storageSystem, storeName, schema, Collections.emptyMap(),
						jobDescriptor.getRollbackId());
			}
		}

		// Runs after every rollback so that no cached view of a removed or rolled-back store
		// remains.
		cacheProvider.invalidateCaches();
	}

	/** Reanalyzal by deleting all non-backup and non-meta stores */
	private static void reanalyzeUsingStoreDelete(IStorageSystem partition, IndexSchema schema)
			throws StorageException {
		for (String storeName : schema.getEntryNames()) {
			// Remove all non-meta and non-backup stores
			if (!isBackupedOrMetaStore(storeName, schema)) {
				// Kept stores are those in STORES_TO_KEEP_AFTER_REANALYSIS or flagged BACKUP;
				// everything else is dropped.
				partition.removeStore(storeName);
			}
		}
	}

	/**
	 * Restores the meta store in the original partition using a backup partition
	 * that is still available.
	 */
	private void restoreMetaIndex(IStorageSystemProvider rawStorageSystemProvider) {
		try {
			IStorageSystem partition = rawStorageSystemProvider.openStorageSystem(jobDescriptor.getInternalProjectId()
					.toString());

			IStorageSystem tmpPartition = rawStorageSystemProvider.openStorageSystem(getTempPartitionName());

			// Only _meta is copied back here. A failure is logged rather than thrown so the
			// original reanalysis error still propagates.
			StorageUtils.copyStore(tmpPartition.openStore("_meta"), partition.openStore("_meta"));

		} catch (StorageException e) {
			LOGGER.error("Could not restore meta index: " + e.getMessage(), e);
		}
	}

	/**
	 * Reanalysis strategy that deletes the production partition between backups of
	 * the {@link #STORES_TO_KEEP_AFTER_REANALYSIS} into temporary storage and
	 * repopulating them into the production partition again. This is done to avoid
	 * slow deletions, especially for string-stores.
	 */
	private void reanalyzeUsingPartitionDelete(IStorageSystemProvider rawStorageSystemProvider,
			IStorageSystem partition, IndexSchema schema) throws StorageException {
		List<String> backupedStoreNames = new ArrayList<>();
		// The lock name is keyed by the internal project ID, like the temp partition name. It is
		// held while filling the temp partition and again while removing it.
		Lock tempPartitionLock = lockProvider.obtainLock(TEMPORARY_STORE_LOCK_PREFIX
				+ jobDescriptor.getInternalProjectId());
		tempPartitionLock.lock();
		IStorageSystem tmpPartition;
		try {
			tmpPartition = rawStorageSystemProvider.openStorageSystem(getTempPartitionName());

			for (String storeName : schema.getEntryNames()) {
				// Backup all backup-stores including the meta store
				if (isBackupedOrMetaStore(storeName, schema)) {
					StorageUtils.copyStore(partition.openStore(storeName), tmpPartition.openStore(storeName));
					// Names are recorded in schema order; only these stores are copied back after
					// the partition is wiped.
					backupedStoreNames.add(storeName);
				}
			}
		} finally {
			tempPartitionLock.unlock();
		}

		overwriteProjectStorageWithTmpPartition(rawStorageSystemProvider, tmpPartition, backupedStoreNames,
				tempPartitionLock);

	}

	private static boolean isBackupedOrMetaStore(String storeName, IndexSchema schema) {
		return STORES_TO_KEEP_AFTER_REANALYSIS.contains(storeName)
				|| schema.isStoreUsingOption(storeName, EStorageOption.BACKUP);
	}

	/** The name of the temporary storage */
	private String getTempPartitionName() {
		return TEMPORARY_STORAGE_PREFIX + jobDescriptor.getInternalProjectId();
	}

	/**
	 * This removes the production partition and copies the backup over again (i.e.
	 * the project-meta and string-abbreviation stores).
	 */
	private void overwriteProjectStorageWithTmpPartition(IStorageSystemProvider rawStorageSystemProvider,
			IStorageSystem tmpPartition, List<String> backupedStoreNames, Lock tempPartitionLock)
			throws StorageException {
		Lock projectPartitionLock = lockProvider.obtainLock(PROJECT_STORE_LOCK_PREFIX
				+ jobDescriptor.getInternalProjectId());
		projectPartitionLock.lock();
		try {
			// After this removal the backed-up stores exist only in the temp partition until the
			// copy loop below finishes.
			rawStorageSystemProvider.removeStorageSystem(jobDescriptor.getInternalProjectId().toString());
			IStorageSystem partition = rawStorageSystemProvider.openStorageSystem(jobDescriptor.getInternalProjectId()
					.toString());

			for (String storeName : backupedStoreNames) {
				StorageUtils.copyStore(tmpPartition.openStore(storeName), partition.openStore(storeName));

			}
		} finally {
			projectPartitionLock.unlock();
		}

		tempPartitionLock.lock();
		try {
			// The temp partition is removed only after the copy-back succeeded. If the copy-back
			// throws, it is left in place, so restoreMetaIndex can still read _meta from it.
			rawStorageSystemProvider.removeStorageSystem(getTempPartitionName());
		} finally {
			tempPartitionLock.unlock();
		}
	}

	/** {@inheritDoc} */
	@Override
	public EPostTriggerSchedulerAction getPostTriggerSchedulerAction() {
		return EPostTriggerSchedulerAction.REANALYZE_PROJECT;
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		return -2;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	/** {@inheritDoc} */
	@Override
	public boolean shouldRescheduleOnError() {
		return true;
	}
}
