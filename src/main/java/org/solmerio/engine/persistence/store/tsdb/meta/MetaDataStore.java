package org.solmerio.engine.persistence.store.tsdb.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.IBlockAccessLayer;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.node.BTree;
import org.solmerio.engine.persistence.store.tsdb.node.BTreeIterator;
import org.solmerio.engine.persistence.store.tsdb.node.BlockLeafNode;
import org.solmerio.engine.persistence.store.tsdb.node.CompositeKey;
import org.solmerio.engine.persistence.store.tsdb.node.GlobalRootBlockBarrier;
import org.solmerio.engine.persistence.store.tsdb.node.RootBlockAddressManager;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores the metadata for a TSDB store. This includes the mapping from table names to ids, and the current root block address for each table.
 */
public class MetaDataStore {
	
	/** At most this many root block addresses are kept in cache before flushing them to the B tree. */
	private static final int MAX_BUFFERED_ROOT_BLOCK_ADDRESSES = 20;

	/** Store id for the MetaDataStore. */
	public static final long STORE_ID = 0;
	
	/** Key prefix for root block addresses. */
	private static final byte ROOT_BLOCK_PREFIX = 1;

	/** Key prefix for the string pool. */
	private static final byte STRING_POOL_PREFIX = 2;

	/** Key prefix for table name to id associations. */
	private static final byte NAME_TO_ID_PREFIX = 3;

	/** Key prefix for id to table name associations. */
	private static final byte ID_TO_NAME_PREFIX = 127;
	
	/** Block access layer. */
	private final IBlockAccessLayer blockLayer;
	
	/** Global root block barrier. */
	private final GlobalRootBlockBarrier globalBarrier;
	
	/** Manager for the unique root block for this. */
	private final RootBlockAddressManager rootBlockAddressManager;
	
	/** Latest allocated table id. */
	private long latestTableId = 0;
	
	/** Mapping from all strings to the corresponding id. */
	private final Map<String, Integer> stringToIdMap = new ConcurrentHashMap<>();
	
	/** Reverse mapping from all ids found in the tree to the associated strings. */
	private final Map<Integer, String> idToStringMap = new ConcurrentHashMap<>();
	
	/** Latest allocated string id. */
	private int latestStringId = 0;
	
	/**
	 * Lock used to synchronize all intentional manipulations made to the underlying tree. It is the barrier's lock, which
	 * the block write pipeline takes before it flushes, so both take it before the pipeline's own lock.
	 */
	private final Object btreeModificationLock;

	/** Buffer for storing newly updated root block addresses. Flushed when a new table is registered or the buffer exceeds its limit. */
	private final Map<Long, Long> rootBlockAddressBuffer = Collections.synchronizedMap(new HashMap<>());
	
	/** Constructor. */
	public MetaDataStore(IBlockAccessLayer blockLayer, GlobalRootBlockBarrier globalBarrier) throws StorageException {
		this.blockLayer = blockLayer;
		this.globalBarrier = globalBarrier;
		btreeModificationLock = globalBarrier.getMetaDataModificationLock();
	
		/* Check if we already have a registered root block */
		OptionalLong recoveredRootBlockAddress = blockLayer.recoverMetaDataRootBlockAddress();
		if (recoveredRootBlockAddress.isPresent()) {
			// The metadata root's own callback does nothing: its address is not stored in any tree
			// but recovered from the block layer on the next start.
			this.rootBlockAddressManager = new RootBlockAddressManager(STORE_ID, recoveredRootBlockAddress.getAsLong(), blockLayer, (rootStoreId, rootBlockAddress) -> {}, globalBarrier);
		} else {
			/* Create a new root block */
			long rootBlockAddress = blockLayer.writeBlock(true, slice -> BlockLeafNode.createEmptyLeafNode(slice, STORE_ID));
			this.rootBlockAddressManager = new RootBlockAddressManager(STORE_ID, rootBlockAddress, blockLayer, (rootStoreId, newRootBlockAddress) -> {}, globalBarrier); 
		}
		// The manager is registered before the cache is filled, because both recovery steps build
		// their trees through it.
		blockLayer.registerRootBlockAddressManager(rootBlockAddressManager);
		
		/* Fill internal cache */
		recoverLatestTableId();
		fillStringMaps();	
	}
	
	/** Locates the highest table id currently present in the b tree. */
	private void recoverLatestTableId() throws StorageException {
		// ID_TO_NAME_PREFIX (127) is the largest prefix, so once a table exists the last key is an
		// id-to-name key and its long at offset 1 is the highest table id.
		try (BTree tree = rootBlockAddressManager.createBTree(true);) {
			CompositeKey lastKey = tree.getLastKey();
			if (lastKey != null && lastKey.getFirstByte() == ID_TO_NAME_PREFIX) {
				latestTableId = lastKey.toSlice().getLong(1);
			}
		}
	}

	/** Fills the {@link #stringToIdMap} and {@link #idToStringMap} maps */
	private void fillStringMaps() throws StorageException {
		try (BTree tree = rootBlockAddressManager.createBTree(true);) {
			BTreeIterator iterator = tree.createIterator();
			// Seeking to the bare prefix byte lands on the first string pool key; the loop stops
			// at the first key with another prefix.
			for (boolean valid = iterator.seek(new ByteArraySlice(new byte[] { STRING_POOL_PREFIX })); valid; valid = iterator.next()) {
				CompositeKey key = iterator.getKey();
				if (key.getFirstByte() != STRING_POOL_PREFIX) {
					/* No more values */
					break;
				}
				// String pool keys are 5 bytes: the prefix, then the id as an int at offset 1.
				int id = key.toSlice().getInt(1);
				String string = org.solmerio.lib.commons.string.StringUtils.bytesToString(iterator.getValue().toNewArray());
				stringToIdMap.put(string, id);
				idToStringMap.put(id, string);
			}
		}
		
		// New ids continue above the highest stored one; an empty pool gives 0, so the first id
		// handed out is 1.
		latestStringId = idToStringMap.keySet().stream()
			.mapToInt(x -> x)
			.max()
			.orElse(0);
	}

	/** 
	 * Returns the id associated with <code>string</code>, allocating and storing a new id if necessary.
	 * Only returns valid ids greater than 0. Guaranteed to return the same id if called with the same argument.
	 */
	public int stringToId(String string) throws StorageException {
		// Lock-free fast path: known strings are served from the concurrent map without touching
		// the tree.
		Integer id = stringToIdMap.get(string);
		if (id != null) {
			return id;
		}
		
		synchronized(btreeModificationLock) {
			// Look again while holding the lock, another thread may have added the string meanwhile
			id = stringToIdMap.get(string);
			if (id != null) {
				return id;
			}
			
			// Allocate a new id for the string and store it
			id = ++latestStringId;
			
			ByteArraySlice key = new ByteArraySlice(new byte[1 + 4]);
			key.setByte(0, STRING_POOL_PREFIX);
			key.setInt(1, id);
			ByteArraySlice value = new ByteArraySlice(org.solmerio.lib.commons.string.StringUtils.stringToBytes(string));
			
			try (BTree tree = rootBlockAddressManager.createBTree(true);) {
				// The insert returns a new tree root, which must be handed to the manager or the
				// entry is lost.
				rootBlockAddressManager.updateRootBlockAddress(tree.insertOrReplaceOrderedValues(PairList.from(key, value), 0, 1, BTree.IKeyValueRemovalListener.EMPTY));
			}
			stringToIdMap.put(string, id);
			idToStringMap.put(id, string);
			
			return id;
		}
	}

	/** Returns the string associated with <code>id</code>. */
	public String idToString(int id) throws StorageException {
		String string = idToStringMap.get(id);
		if (string == null) {
			throw new StorageException("No stored string found for id " + id);
		}
		return string;
	}

	/** Returns the table id for the given <code>tableName</code> if available. */
	public OptionalLong getTableId(int... tableName) throws StorageException {
		ByteArraySlice key = makeTableNameKey(tableName);
		try (BTree tree = rootBlockAddressManager.createBTree(true)) {
			ByteArraySlice value = tree.getValue(key);
			if (value == null) {
				return OptionalLong.empty();
			}
			// Name-to-id values are a single 8-byte table id.
			return OptionalLong.of(value.getLong(0)); 
		}
	}

	/** Returns all table names starting with the given prefix. */
	public List<int[]> getAllTableNamesStartingWith(int... prefix) throws StorageException {
		List<int[]> result = new ArrayList<>();
		try (BTree tree = rootBlockAddressManager.createBTree(true);) {
			BTreeIterator iterator = tree.createIterator();
			// Seeking to the encoded prefix finds the first name key at or after it; an empty
			// prefix seeks to the bare NAME_TO_ID_PREFIX and lists every table.
			for (boolean valid = iterator.seek(makeTableNameKey(prefix)); valid; valid = iterator.next()) {
				ByteArraySlice key = iterator.getKey().toSlice();
				if (key.getByte(0) != NAME_TO_ID_PREFIX) {
					/* No more values */
					return result;
				}
				// The name is the ints after the prefix byte; a 9-byte key gives (9 - 1) / 4 = 2
				// ints.
				int[] tableName = key.getInts(1, (key.getLength() - 1) / 4);
				// Names sharing an int prefix share a byte prefix, so they form one contiguous run
				// in key order.
				if (!isPrefix(prefix, tableName)) {
					/* Input is sorted, so no more values */
					return result;
				}
				result.add(tableName);
			}
			return result;
		}
	}

	/** Returns whether <code>prefix</code> is a prefix of <code>tableName</code>. */
	private static boolean isPrefix(int[] prefix, int[] tableName) {
		// An empty prefix passes this check and the loop, so it matches every name.
		if (prefix.length > tableName.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (prefix[i] != tableName[i]) {
				return false;
			}
		}
		return true;
	}

	/** Returns the key encoding for the given <code>tableName</code>.*/
	private static ByteArraySlice makeTableNameKey(int... tableName) {
		// One prefix byte plus 4 bytes per int; e.g. a name of 2 ints gives a 9-byte key.
		ByteArraySlice key = new ByteArraySlice(new byte[1 + tableName.length * 4]);
		key.setByte(0, NAME_TO_ID_PREFIX);
		key.setInts(1, tableName);
		return key;
	}

	/** Returns the table name for the given <code>tableId</code> if available. */
	public Optional<int[]> getTableName(long tableId) throws StorageException {
		ByteArraySlice key = makeTableIdKey(tableId);
		try (BTree tree = rootBlockAddressManager.createBTree(true)) {
			ByteArraySlice value = tree.getValue(key);
			if (value == null) {
				return Optional.empty();
			}
			// The value holds the name's ints only, with no prefix, so its length is a multiple of
			// 4.
			return Optional.of(value.getInts(0, value.getLength() / 4));
		}
	}
	
	/** Returns the key encoding for the given <code>tableId</code>.*/
	private static ByteArraySlice makeTableIdKey(long tableId) {
		ByteArraySlice key = new ByteArraySlice(new byte[1 + 8]);
		key.setByte(0, ID_TO_NAME_PREFIX);
		key.setLong(1, tableId);
		return key;
	}

	/** Returns the current root block address for the table with id <code>tableId</code>. */
	public OptionalLong getRootBlockAddress(long tableId) throws StorageException {
		/* Check if the root block is still in the buffer */
		Long bufferedRootBlockAddress = rootBlockAddressBuffer.get(tableId);
		// Buffered addresses are newer than those in the tree, so the buffer must be checked
		// first.
		if (bufferedRootBlockAddress != null) {
			return OptionalLong.of(bufferedRootBlockAddress);
		}
		
		/* Otherwise, look it up in the B tree */
		ByteArraySlice key = makeRootBlockKey(tableId);
		try (BTree tree = rootBlockAddressManager.createBTree(true)) {
			ByteArraySlice value = tree.getValue(key);
			if (value == null) {
				return OptionalLong.empty();
			}
			return OptionalLong.of(value.getLong(0)); 
		}
	}
	
	/** Returns the key encoding for root block addresses for the given <code>tableId</code>.*/
	private static ByteArraySlice makeRootBlockKey(long tableId) {
		ByteArraySlice key = new ByteArraySlice(new byte[1 + 8]);
		key.setByte(0, ROOT_BLOCK_PREFIX);
		key.setLong(1, tableId);
		return key;
	}
	
	/** 
	 * Updates the current root block address for the table with id <code>tableId</code>.
	 * The address is only stored in the in-memory buffer and written to the B tree once the buffer is flushed. 
	 */
	public void updateRootBlockAddress(long tableId, long rootBlockAddress) throws StorageException {
		rootBlockAddressBuffer.put(tableId, rootBlockAddress);
		
		// The flush happens once the buffer holds 21 entries; repeated updates of one table only
		// overwrite its entry and never grow it.
		if (rootBlockAddressBuffer.size() > MAX_BUFFERED_ROOT_BLOCK_ADDRESSES) {
			flushRootBlockAddressBuffer();
		}
	}

	/** Flushes all updated root block addresses to the underlying store. */
	public void flushRootBlockAddressBuffer() throws StorageException {
		// Taken so the flush cannot interleave with table registration or deletion, which rewrite
		// the same tree.
		synchronized (btreeModificationLock) {
			PairList<ByteArraySlice, ByteArraySlice> sortedKeysValues = extractAndClearBufferedRootBlockAddresses();
			if (sortedKeysValues.isEmpty()) {
				return;
			}

			try (BTree tree = rootBlockAddressManager.createBTree(true);) {
				rootBlockAddressManager.updateRootBlockAddress(tree.insertOrReplaceOrderedValues(sortedKeysValues, 0, sortedKeysValues.size(), BTree.IKeyValueRemovalListener.EMPTY));
			}
		}
	}

	/** 
	 * Extracts all buffered root block addresses sorted by key.
	 * This is a helper method and assumes that {@link #btreeModificationLock} is already locked.
	 */
	private PairList<ByteArraySlice, ByteArraySlice> extractAndClearBufferedRootBlockAddresses() {
		PairList<ByteArraySlice, ByteArraySlice> sortedKeysValues = new PairList<>();

		if (rootBlockAddressBuffer.isEmpty()) {
			return sortedKeysValues;
		}
		
		// Iterating a synchronized map needs its own monitor; holding it over copy and clear means
		// a concurrent put lands either in this batch or in the buffer, never lost.
		synchronized (rootBlockAddressBuffer) {
			for (Map.Entry<Long, Long> entry : rootBlockAddressBuffer.entrySet()) {
				ByteArraySlice key = makeRootBlockKey(entry.getKey());
				ByteArraySlice value = new ByteArraySlice(new byte[8]);
				value.setLong(0, entry.getValue());
				sortedKeysValues.add(key, value);
			}
			rootBlockAddressBuffer.clear();
		}
		
		// The tree insert takes keys in order; the buffer is a HashMap with no order.
		CollectionUtils.sortByFirst(sortedKeysValues, ByteArraySlice.COMPARATOR);
		
		return sortedKeysValues;
	}

	/** Associates a new table with the given <code>tableName</code> and returns the assigned table id. */
	public long registerNewTable(int... tableName) throws StorageException {
		ByteArraySlice nameKey = makeTableNameKey(tableName);
		
		synchronized (btreeModificationLock) {
			try (BTree tree = this.rootBlockAddressManager.createBTree(true)) {
				// Duplicate names are rejected, so one name never maps to two ids.
				if (tree.getValue(nameKey) != null) {
					throw new StorageException("Table with name " + Arrays.toString(tableName) + " already exists!");
				}
				
				/* Allocate new table id */
				long tableId = ++latestTableId;

				/* Generate key/value pairs and insert them into the tree */
				ByteArraySlice value = new ByteArraySlice(new byte[8]);
				value.setLong(0, tableId);
				
				// Pending root addresses go into the same insert. Their prefix 1 sorts before the
				// name key (3) and the id key (127), so appending keeps the list ordered.
				PairList<ByteArraySlice, ByteArraySlice> sortedKeysValues = extractAndClearBufferedRootBlockAddresses();
				sortedKeysValues.add(nameKey, value);
				sortedKeysValues.add(makeTableIdKey(tableId), makeTableNameValue(tableName));
				
				rootBlockAddressManager.updateRootBlockAddress(tree.insertOrReplaceOrderedValues(sortedKeysValues, 0, sortedKeysValues.size(), BTree.IKeyValueRemovalListener.EMPTY));
				
				return tableId;
			}
		}
	}

	/** Returns the value for a table name */
	private static ByteArraySlice makeTableNameValue(int[] tableName) {
		ByteArraySlice tableNameValue = new ByteArraySlice(new byte[tableName.length * 4]);
		tableNameValue.setInts(0, tableName);
		return tableNameValue;
	}

	/** 
	 * Removes all metadata of the table corresponding to the given <code>tableName</code>.
	 * The <code>blockLayer</code> will <b>not</b> be notified after this operation. 
	 */
	public void deleteTableData(int... tableName) throws StorageException {
		ByteArraySlice nameKey = makeTableNameKey(tableName);

		synchronized (btreeModificationLock) {
			try (BTree tree = rootBlockAddressManager.createBTree(true);) {
				/* Find corresponding table id */
				ByteArraySlice value = tree.getValue(nameKey);
				if (value == null) {
					throw new StorageException("Table with name " + Arrays.toString(tableName) + " does not exist!");
				}
				long tableId = value.getLong(0);

				/* Remove the table id from the root block address buffer if it happens to be present */
				rootBlockAddressBuffer.remove(tableId);

				/* Delete all entries, including the root block address */
				List<ByteArraySlice> keysToDelete = Arrays.asList(nameKey, makeTableIdKey(tableId), makeRootBlockKey(tableId));
				
	
				// Sorted, the keys run root (1), name (3), id (127), as the ordered removal
				// expects.
				rootBlockAddressManager.updateRootBlockAddress(tree.removeOrderedKeys(CollectionUtils.sort(keysToDelete, ByteArraySlice.COMPARATOR), 0, keysToDelete.size(), BTree.IKeyValueRemovalListener.EMPTY));
			}
		}
	}

	/** Returns whether the given key is a root block address key. This checks the prefix of the key. */
	public static boolean isRootBlockKey(CompositeKey key) {
		return key.getFirstByte() == ROOT_BLOCK_PREFIX;
	}
	
	/** Returns whether the given key is a string pool key. This checks the prefix of the key. */
	public static boolean isStringPoolKey(CompositeKey key) {
		return key.getFirstByte() == STRING_POOL_PREFIX;
	}

	/** Returns whether the given key is a name to id key. This checks the prefix of the key. */
	public static boolean isNameToIdKey(CompositeKey key) {
		return key.getFirstByte() == NAME_TO_ID_PREFIX;
	}

	/** Returns the {@link RootBlockAddressManager} for the table with the given name. Creates the corresponding table if necessary. */
	public RootBlockAddressManager getOrCreateTableRoot(int[] tableName) throws StorageException {
		// The barrier is held across lookup, creation and registration, and released in finally
		// even when one of them throws.
		GlobalRootBlockBarrier.GlobalLockToken lock = globalBarrier.lockOperation();
		try {
			OptionalLong existingTableId = getTableId(tableName);

			long tableId;
			OptionalLong rootBlockAddress;

			/* Check if the table does not exist yet */
			if (existingTableId.isPresent()) {
				/* Lookup root block address */
				tableId = existingTableId.getAsLong();
				rootBlockAddress = getRootBlockAddress(existingTableId.getAsLong());
			} else {
				tableId = registerNewTable(tableName);
				rootBlockAddress = OptionalLong.empty();
			}

			/* Ensure we have a root block */
			if (rootBlockAddress.isEmpty()) {
				rootBlockAddress = OptionalLong.of(blockLayer.writeBlock(false, slice -> BlockLeafNode.createEmptyLeafNode(slice, tableId)));
				updateRootBlockAddress(tableId, rootBlockAddress.getAsLong());
			}

			/* Register with manager */
			RootBlockAddressManager rootBlockAddressManager = new RootBlockAddressManager(tableId, blockLayer.resolveBlockAddress(rootBlockAddress.getAsLong()), blockLayer, this::updateRootBlockAddress, globalBarrier);
			blockLayer.registerRootBlockAddressManager(rootBlockAddressManager);
			
			return rootBlockAddressManager;
		} finally {
			lock.unlock();
		}
	}
}
