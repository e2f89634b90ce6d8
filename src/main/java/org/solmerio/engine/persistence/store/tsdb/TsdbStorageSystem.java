package org.solmerio.engine.persistence.store.tsdb;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ICopyAndManagementCapability;
import org.solmerio.engine.persistence.store.tsdb.block.IBlockAccessLayer;
import org.solmerio.engine.persistence.store.tsdb.meta.MetaDataStore;
import org.solmerio.engine.persistence.store.tsdb.node.BTree;
import org.solmerio.engine.persistence.store.tsdb.perf.OperationPerformanceData;
import org.solmerio.engine.persistence.store.tsdb.value.ITsdbValueStore;

/**
 * A single storage system, i.e. a group of related stores inside a {@link TsdbStorageSystemProvider}.
 * <p>
 * Not part of the public API. See {@link TsdbStorageSystemProvider} for an overview of the storage engine.
 * </p>
 */
public final class TsdbStorageSystem implements IStorageSystem {

	/**
	 * The extension ID used with {@link #openStore(int, int)} when {@link #openStore(String)} is invoked.
	 */
	private static final int BASE_STORE_EXTENSION_ID = -1;

	/** The ID of the name of the storage system. */
	private final int storageSystemNameId;

	/** The block access layer. */
	private final IBlockAccessLayer blockLayer;
	/** The meta data store. */
	private final MetaDataStore metaDataStore;
	/** The value store. */
	private final ITsdbValueStore valueStore;

	/** Map from the {@link #buildIdentifier(int, int) identifiers} of open stores to the stores. */
	private final Map<Long, TsdbStore> openStores = new ConcurrentHashMap<>();

	/** The performance measurements and logging thread. */
	private final OperationPerformanceData performanceData;

	/** The generated ID for the storage system. */
	private final int storageSystemId;

	/** Possible instances are only created by the {@link TsdbStorageSystemProvider}. */
	/* package */ TsdbStorageSystem(int storageSystemNameId, IBlockAccessLayer blockLayer,
			MetaDataStore metaDataStore, ITsdbValueStore valueStore, OperationPerformanceData performanceData,
			int storageSystemId) {
		this.storageSystemNameId = storageSystemNameId;
		this.blockLayer = blockLayer;
		this.metaDataStore = metaDataStore;
		this.valueStore = valueStore;
		this.performanceData = performanceData;
		this.storageSystemId = storageSystemId;
	}

	/** {@inheritDoc} */
	@Override
	public TsdbStore openStore(String storeName) throws StorageException {
		// Base stores use extension ID -1; siblings use the ID of their suffix string.
		return openStore(metaDataStore.stringToId(storeName), BASE_STORE_EXTENSION_ID);
	}

	/** Opens a store with the given names IDs. */
	private TsdbStore openStore(int storeNameId, int storeNameExtensionId) throws StorageException {
		// The name ID goes in the upper 32 bits and the extension in the lower 32 bits. Masking
		// stops the sign extension of -1 from overwriting the name: name 5 with extension -1 gives
		// 0x00000005FFFFFFFF.
		long storeIdentifier = buildIdentifier(storeNameId, storeNameExtensionId);
		TsdbStore store = openStores.get(storeIdentifier);
		// Lock-free fast path through the concurrent map.
		if (store != null) {
			// most likely, the store is already open
			return store;
		}

		// Use a synchronized section around all open stores to avoid opening the same store twice
		// -> invariant: TsdbStores in openStores map must all have distinct root block address managers!
		synchronized (openStores) {
			// Checked again inside the lock because another thread may have opened the store
			// between the first lookup and entering the lock.
			store = openStores.get(storeIdentifier);
			if (store == null) {
				int[] tableName = new int[] { storageSystemNameId, storeNameId, storeNameExtensionId };
				store = new TsdbStore(metaDataStore.getOrCreateTableRoot(tableName), valueStore,
						new TsdbCopyAndManagementCapability(storeNameId), performanceData);
				openStores.put(storeIdentifier, store);
			}
			return store;
		}
	}

	/** Builds an identifier from the name-id and the extension(id). Required to handle sibling stores correctly. */
	private static long buildIdentifier(int storeNameId, int storeNameExtensionId) {
		// note that cast to long is used on extensionId --- an int would overlap with the first 32 bits
		return ((long) storeNameId << 32) | (storeNameExtensionId & 0xFFFFFFFFL);
	}

	/**
	 * Removes the {@link TsdbStore store} with the given name. If the store does not exist, nothing happens.
	 * <p>
	 * The caller must ensure that no more stores are open using this name and store system, and that no further stores
	 * will be opened.
	 * </p>
	 */
	@Override
	public void removeStore(String name) throws StorageException {
		// The prefix (system, name) matches the base store and all of its siblings.
		removeTables(metaDataStore.getAllTableNamesStartingWith(storageSystemNameId, metaDataStore.stringToId(name)));
	}

	/** Attempts to remove all given tables and frees all of their associated blocks. */
	private void removeTables(List<int[]> tableNames) throws StorageException {
		Set<Long> rootBlockAddresses = new HashSet<>();
		Set<Long> storeIds = new HashSet<>();

		// Use a synchronized section to avoid opening the store
		// while we try to delete it
		synchronized (openStores) {
			// collect root block addresses to mark all reachable blocks as dead
			for (int[] tableName : tableNames) {
				// The table name is [system, name, extension]; the map key only uses name and
				// extension. Removing under the lock means a concurrent openStore cannot return
				// this instance.
				TsdbStore store = openStores.remove(buildIdentifier(tableName[1], tableName[2]));
				if (store != null) {
					rootBlockAddresses.add(store.getRootBlockAddressManager().getRootBlockAddress());
					storeIds.add(store.getRootBlockAddressManager().getTableId());
					blockLayer.deregisterRootBlockAddressManager(store.getRootBlockAddressManager());
				} else {
					// For a store that is not open, the table ID and root address come from the
					// metadata.
					OptionalLong tableId = metaDataStore.getTableId(tableName);
					if (tableId.isEmpty()) {
						continue;
					}
					// Build purge data structure
					storeIds.add(tableId.getAsLong());
					OptionalLong rootBlockAddress = metaDataStore.getRootBlockAddress(tableId.getAsLong());
					rootBlockAddress.ifPresent(rootBlockAddresses::add);
				}

				// The metadata is deleted while the lock is still held, so a waiting openStore
				// cannot pick up the old table root.
				metaDataStore.deleteTableData(tableName);
			}
		}

		// Free blocks
		List<byte[]> valueReferencesToRemove = new ArrayList<>();
		// Blocks are freed outside the lock. Big-value references found during the walk are
		// collected first and removed after it.
		BTree.invalidateAllBlocks(rootBlockAddresses, storeIds, blockLayer,
				(key, value, tableIdToFree) -> valueStore.collectValueIdToBeFreed(key, value, tableIdToFree,
						valueReferencesToRemove));

		// Free big values
		valueStore.removeValueReferences(valueReferencesToRemove);
	}

	/**
	 * Removes all stores in this storage system.
	 * <p>
	 * The caller must ensure that no more stores are open using this storage system, and that no further stores will be
	 * opened.
	 * </p>
	 */
	public void removeAll() throws StorageException {
		removeTables(metaDataStore.getAllTableNamesStartingWith(storageSystemNameId));
	}

	/** Returns the storage system ID. */
	@Override
	public int getStorageSystemId() {
		return storageSystemId;
	}

	/**
	 * Implementation of {@link ICopyAndManagementCapability} which allows to create "sibling" stores as a copy of an
	 * existing store by copying the B-Tree root block address.
	 */
	private class TsdbCopyAndManagementCapability implements ICopyAndManagementCapability {

		/** The store name. */
		private final int storeNameId;

		/** Creates a new copy engine. */
		private TsdbCopyAndManagementCapability(int storeNameId) {
			this.storeNameId = storeNameId;
		}

		/** {@inheritDoc} */
		@Override
		public boolean siblingStoreExists(String nameSuffix) throws StorageException {
			return siblingStoreExists(metaDataStore.stringToId(nameSuffix));
		}

		/** Returns whether the given sibling store exists. */
		private boolean siblingStoreExists(int nameSuffixId) throws StorageException {
			// A sibling exists exactly when the metadata has a table ID for (system, name,
			// suffix).
			return metaDataStore.getTableId(storageSystemNameId, storeNameId, nameSuffixId).isPresent();
		}

		/** {@inheritDoc} */
		@Override
		public IStore openSiblingStore(String nameSuffix) throws StorageException {
			return openStore(storeNameId, metaDataStore.stringToId(nameSuffix));
		}

		/** {@inheritDoc} */
		@Override
		public void deleteSiblingStore(String nameSuffix) throws StorageException {
			// Removes only the one sibling table, not the base store or other siblings.
			removeTables(List.of(new int[] { storageSystemNameId, storeNameId, metaDataStore.stringToId(nameSuffix) }));
		}

		/** {@inheritDoc} */
		@Override
		public void copyToSiblingStore(String sourceStoreNameSuffix, String targetStoreNameSuffix)
				throws StorageException {
			int targetStoreNameSuffixId = metaDataStore.stringToId(targetStoreNameSuffix);
			// The target must be new; registering over an existing table is not allowed.
			if (siblingStoreExists(targetStoreNameSuffixId)) {
				throw new StorageException("Target store suffix " + targetStoreNameSuffix + " already exists!");
			}

			int sourceStoreNameSuffixId = metaDataStore.stringToId(sourceStoreNameSuffix);
			OptionalLong sourceTableId = metaDataStore.getTableId(storageSystemNameId, storeNameId,
					sourceStoreNameSuffixId);
			if (sourceTableId.isEmpty()) {
				throw new StorageException("Source store suffix " + sourceStoreNameSuffix + " does not exist!");
			}

			// Use common implementation to "open" the BTree so that we get proper locking etc.
			@SuppressWarnings("resource")
			TsdbStore sourceStore = openStore(storeNameId, sourceStoreNameSuffixId);
			try (@SuppressWarnings("resource")
			BTree tree = sourceStore.getRootBlockAddressManager().createBTree(false)) {
				// No data is copied. The new table records the source's current root block
				// address, and that address is registered with the block layer under the new table
				// ID.
				long tableId = metaDataStore.registerNewTable(storageSystemNameId, storeNameId,
						targetStoreNameSuffixId);
				long sourceRootBlockAddress = tree.getRootBlockAddress();
				metaDataStore.updateRootBlockAddress(tableId, sourceRootBlockAddress);
				blockLayer.registerStoreCopy(tableId, sourceRootBlockAddress);
			}
		}
	}
}
