package com.melnevo.service.admin.compaction;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;

/**
 * Runs through each of the project indexes/stores and remove references to data entries no longer referenced by any
 * commits, i.e. the garbage collection of data entries.
 *
 * @see BranchCommitReadingStore
 */
public class ProjectDatabaseCleanupTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final byte[] DATA_KEY_PREFIX_SUCCESSOR = Arrays.copyOf(BranchCommitReadingStore.DATA_KEY_PREFIX,
			BranchCommitReadingStore.DATA_KEY_PREFIX.length);

	static {
		DATA_KEY_PREFIX_SUCCESSOR[DATA_KEY_PREFIX_SUCCESSOR.length - 1]++;
	}

	@Override
	public void execute() throws StorageException {
		InternalProjectId projectId = jobDescriptor.getInternalProjectId();
		IStorageSystem storageSystem = indexLayer.openRawProjectStorageSystem(projectId);
		MetaIndex metaIndex = indexLayer.openMetaIndex(projectId);
		IndexSchema indexSchema = metaIndex.getValue(IndexSchema.class);
		for (String storeName : indexSchema.getEntryNames()) {
			SchemaEntry schemaEntry = indexSchema.getEntry(storeName);
			if (schemaEntry.usesOption(EStorageOption.BRANCHED)) {
				IStore store = indexSchema.openStoreChecked(schemaEntry.createIndexClass(),
						storeName, storageSystem, true, null);
				int deletedEntries = removeOrphanedDataEntriesFromBranchedStore(store);
				LOGGER.info("Removed " + deletedEntries + " data entries from the " + schemaEntry.getIndexClass()
						+ " store.");
			}
		}
	}

	/**
	 * Analyzes a store and removes any orphaned data entries via it's references.
	 */
	@VisibleForTesting
	static int removeOrphanedDataEntriesFromBranchedStore(IStore store) throws StorageException {
		// Collect _all_ data references that exist. Iterate over all value keys+values and remove all referenced
		// data references. Any remaining references have been orphaned and can be removed.
		Set<ByteArrayWrapper> dataReferencesToRemove = Collections.synchronizedSet(new HashSet<>());

		store.scanKeys(BranchCommitReadingStore.DATA_KEY_PREFIX, (key, value) -> {
			byte[] referenceHash = BranchCommitReadingStore.extractReferenceHash(key);
			dataReferencesToRemove.add(new ByteArrayWrapper(referenceHash));
		});

		IKeyValueCallback removeUsedDataReferences = (key, value) -> {
			if (BranchCommitReadingStore.isActualValueOrTombStone(value)) {
				// this is a direct value, we don't have to do anything
				return;
			}

			// the value was a data reference, remove it from the set so we can later work off the ones that
			// must not be deleted
			dataReferencesToRemove.remove(new ByteArrayWrapper(value));
		};

		// visit all value keys since these may reference data entries
		// note that we need to split this up to ensure correct ordering with regard to the unsigned byte comparison
		// performed by BachelorStore (remember that these are standard java byte[], which do not expose signedness)
		store.scan(null, BranchCommitReadingStore.DATA_KEY_PREFIX, removeUsedDataReferences);
		store.scan(DATA_KEY_PREFIX_SUCCESSOR, null, removeUsedDataReferences);
		// now remove the remaining keys, i.e. the ones that are unused as they weren't referenced above
		store.remove(convertToDataKeys(dataReferencesToRemove));
		return dataReferencesToRemove.size();
	}

	private static List<byte[]> convertToDataKeys(Set<ByteArrayWrapper> dataReferences) {
		List<byte[]> results = new ArrayList<>();
		for (ByteArrayWrapper dataReference : dataReferences) {
			results.add(BranchCommitReadingStore.dataKey(dataReference.getBytes()));
		}
		return results;
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

}
