package org.solmerio.engine.persistence.store.tsdb;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.persistence.store.base.StoreBase;
import org.solmerio.engine.persistence.store.capability.ICopyAndManagementCapability;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.node.BTree;
import org.solmerio.engine.persistence.store.tsdb.node.BTreeIterator;
import org.solmerio.engine.persistence.store.tsdb.node.RootBlockAddressManager;
import org.solmerio.engine.persistence.store.tsdb.perf.OperationPerformanceData;
import org.solmerio.engine.persistence.store.tsdb.value.ITsdbValueStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Key-value store on a B-Tree whose root is tracked by the RootBlockAddressManager. Writes are
 * synchronized on this store, but reads and scans are not. Stored tree values are references that
 * the value store resolves into the actual bytes.
 */
public class TsdbStore extends StoreBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Maximum number of keys to fetch in a single batch get operation. */
	public static final int BATCH_GET_SIZE_LIMIT = 10_000;

	/**
	 * Maximum number of values to insert or remove in a single B-Tree operation.
	 */
	private static final int BATCH_PUT_SIZE_LIMIT = 10_000;

	/** See {@link #getCapability(Class)}. */
	private static final boolean HIDE_COPY_ON_WRITE_SUPPORT = Boolean
			.getBoolean("com.melnevo.tsdb.disable-copy-on-write");

	/**
	 * Per-thread barriers that keep track of running scan operations and
	 * potentially cache the scan's callbacks if the store is modified while it is
	 * being iterated, to replay them after the scan completes.
	 *
	 * @see ScanBarrier
	 */
	private static final ThreadLocal<ScanBarrier> SCAN_BARRIERS = ThreadLocal.withInitial(ScanBarrier::new);

	private final ILockProvider lockProvider = new LocalLockProvider();

	private final OperationPerformanceData performanceData;

	private final RootBlockAddressManager rootBlockAddressManager;

	private final ITsdbValueStore valueStore;

	private final ICopyAndManagementCapability siblingStoreCapability;

	public TsdbStore(RootBlockAddressManager rootBlockAddressManager, ITsdbValueStore valueStore, ICopyAndManagementCapability siblingStoreCapability,
					 OperationPerformanceData performanceData) {
		this.rootBlockAddressManager = rootBlockAddressManager;
		this.valueStore = valueStore;
		this.siblingStoreCapability = siblingStoreCapability;
		this.performanceData = performanceData;
	}

	/** Provides access to the {@link RootBlockAddressManager}. */
	RootBlockAddressManager getRootBlockAddressManager() {
		return rootBlockAddressManager;
	}


	@Override
	public byte[] get(byte[] key) throws StorageException {
		if (key == null) {
			return null;
		}

		// A null key returns null before timing starts, so it is not counted in the performance
		// data.
		long start = System.nanoTime();
		try (BTree tree = rootBlockAddressManager.createBTree(false)) {
			return valueStore.resolveValueReference(tree.getValue(new ByteArraySlice(key)));
		} finally {
			performanceData.reportGet(System.nanoTime() - start);
		}
	}

	@Override
	public List<byte[]> get(List<byte[]> keys) throws StorageException {
		// Larger lists are read in slices of at most 10,000 keys. Each slice opens its own tree.
		// For example, 25,000 keys are read as 10,000, 10,000 and 5,000, and the results are
		// appended in input order.
		if (keys.size() <= BATCH_GET_SIZE_LIMIT) {
			return getBatchSlice(keys);
		}

		List<byte[]> result = new ArrayList<>();
		for (List<byte[]> partition : Lists.partition(keys, BATCH_GET_SIZE_LIMIT)) {
			result.addAll(getBatchSlice(partition));
		}
		return result;
	}

	@SuppressWarnings("null")
	private @NonNull List<byte[]> getBatchSlice(List<byte[]> keys) throws StorageException {
		long start = System.nanoTime();
		try (BTree tree = rootBlockAddressManager.createBTree(false)) {
			List<ByteArraySlice> values = new ArrayList<>(keys.size());
			for (byte[] key : keys) {
				// A null key yields a null entry at the same position, so the result lines up
				// index for index with the input.
				if (key == null) {
					values.add(null);
					continue;
				}
				values.add(tree.getValue(new ByteArraySlice(key)));
			}
			return valueStore.resolveValueReferences(values);
		} finally {
			performanceData.reportBatchGet(keys.size(), System.nanoTime() - start);
		}
	}

	@Override
	public synchronized void put(byte[] key, byte[] value) throws StorageException {
		put(PairList.from(key, value));
	}

	@Override
	public synchronized void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		// Keys are sorted first because the tree insert takes ordered ranges. Overlong keys fail
		// here, before any value is persisted, so one bad key leaves the whole batch unwritten.
		PairList<ByteArraySlice, byte[]> sortedKeysValues = convertKeyAndSort(keysValues);
		PairList<ByteArraySlice, ByteArraySlice> sortedAndFilteredKeysValues = valueStore
				.persistValuesAndReturnReferences(rootBlockAddressManager.getTableId(), sortedKeysValues);

		// This must run before the tree changes. If this thread is inside a scan callback, the
		// rest of that scan is buffered and delivered only after the scan ends.
		SCAN_BARRIERS.get().reportModification();

		// Each chunk of up to 10,000 pairs gets its own tree and root update. For example, 23,000
		// pairs are written as [0, 10000), [10000, 20000) and [20000, 23000). If a later chunk
		// fails, the earlier chunks stay applied.
		for (int startIndex = 0; startIndex < sortedAndFilteredKeysValues.size(); startIndex += BATCH_PUT_SIZE_LIMIT) {
			long startTime = System.nanoTime();
			try (BTree tree = rootBlockAddressManager.createBTree(false)) {
				List<byte[]> valueReferencesToRemove = new ArrayList<>();
				rootBlockAddressManager.updateRootBlockAddress(tree.insertOrReplaceOrderedValues(
						sortedAndFilteredKeysValues, startIndex,
						Math.min(startIndex + BATCH_PUT_SIZE_LIMIT, sortedAndFilteredKeysValues.size()),
						(k, v) -> valueStore.collectValueIdToBeFreed(k, v, rootBlockAddressManager.getTableId(),
								valueReferencesToRemove)));
				// Values that were replaced are not removed here. Their removal is handed to the
				// tree's release actions.
				addValueRemovalAction(tree, valueReferencesToRemove);
			} finally {
				performanceData.reportBatchPut(
						Math.min(BATCH_PUT_SIZE_LIMIT, sortedAndFilteredKeysValues.size() - startIndex),
						System.nanoTime() - startTime);
			}
		}
	}

	private static PairList<ByteArraySlice, byte[]> convertKeyAndSort(PairList<byte[], byte[]> keysValues)
			throws StorageException {
		PairList<ByteArraySlice, byte[]> sortedKeysValues = new PairList<>(keysValues.size());
		for (int i = 0; i < keysValues.size(); i++) {
			byte[] key = keysValues.getFirst(i);
			// A null key fails here with a NullPointerException.
			if (key.length > 1024) {
				throw new StorageException(
						"Key of length " + key.length + " exceeds maximal key length of 1024");
			}
			sortedKeysValues.add(new ByteArraySlice(key), keysValues.getSecond(i));
		}

		CollectionUtils.sortByFirst(sortedKeysValues, ByteArraySlice.COMPARATOR);
		return sortedKeysValues;
	}

	/** Adds an action to the tree for cleaning up any released values. */
	private void addValueRemovalAction(BTree tree, List<byte[]> valueReferencesToRemove) {
		// No release action is registered when nothing was freed.
		if (valueReferencesToRemove.isEmpty()) {
			return;
		}

		tree.addReleaseAction(() -> {
			try {
				valueStore.removeValueReferences(valueReferencesToRemove);
			} catch (StorageException e) {
				LOGGER.error("Could not release all big values: " + e.getMessage(), e);
			}
		});
	}

	@Override
	public synchronized void remove(byte[] key) throws StorageException {
		remove(Collections.singletonList(key));
	}

	@Override
	public synchronized void remove(List<byte[]> keys) throws StorageException {
		// Removal also needs ordered keys, and it is chunked the same way as put.
		List<ByteArraySlice> sortedKeys = CollectionUtils.map(keys, ByteArraySlice::new);
		sortedKeys.sort(ByteArraySlice.COMPARATOR);

		SCAN_BARRIERS.get().reportModification();

		for (int startIndex = 0; startIndex < sortedKeys.size(); startIndex += BATCH_PUT_SIZE_LIMIT) {
			long startTime = System.nanoTime();
			try (BTree tree = rootBlockAddressManager.createBTree(false)) {
				List<byte[]> valueReferencesToRemove = new ArrayList<>();
				rootBlockAddressManager.updateRootBlockAddress(
						tree.removeOrderedKeys(sortedKeys, startIndex,
								Math.min(startIndex + BATCH_PUT_SIZE_LIMIT, sortedKeys.size()),
								(k, v) -> valueStore.collectValueIdToBeFreed(k, v, rootBlockAddressManager.getTableId(),
										valueReferencesToRemove)));
				addValueRemovalAction(tree, valueReferencesToRemove);
			} finally {
				performanceData.reportBatchRemove(Math.min(BATCH_PUT_SIZE_LIMIT, sortedKeys.size() - startIndex),
						System.nanoTime() - startTime);
			}
		}
	}

	@Override
	public synchronized void removeByPrefix(byte[] prefix) throws StorageException {
		// An empty prefix matches every key, so the whole tree is cleared in one step. Any other
		// prefix goes through the base class.
		if (prefix.length == 0) {
			SCAN_BARRIERS.get().reportModification();
			try (BTree tree = rootBlockAddressManager.createBTree(false)) {
				List<byte[]> valueReferencesToRemove = new ArrayList<>();
				rootBlockAddressManager.updateRootBlockAddress(tree.clearAllBlocks((k, v, tableId) -> valueStore
						.collectValueIdToBeFreed(k, v, rootBlockAddressManager.getTableId(), valueReferencesToRemove)));
				addValueRemovalAction(tree, valueReferencesToRemove);
			}
		} else {
			super.removeByPrefix(prefix);
		}
	}

	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		doScan(beginKey, endKey, callback, true);
	}

	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
		doScan(beginKey, endKey, callback, false);
	}

	private void doScan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback, boolean reportValue)
			throws StorageException {
		// Barriers are static and per thread. A second scan of any TsdbStore started on this
		// thread before the first ends, for example from a callback, throws before a tree is
		// opened.
		ScanBarrier scanBarrier = SCAN_BARRIERS.get();
		scanBarrier.beginScan(callback);
		try {
			try (BTree tree = rootBlockAddressManager.createBTree(false)) {
				BTreeIterator iterator = tree.createIterator();
				boolean found;
				if (beginKey == null) {
					found = iterator.first();
				} else {
					found = iterator.seek(new ByteArraySlice(beginKey));
				}
				while (found) {
					byte[] key = iterator.getKey().toBytes();
					// The end key is exclusive, and a null end key scans to the last key.
					if (endKey != null && ByteArrayComparator.INSTANCE.compare(key, endKey) >= 0) {
						break;
					}
					byte[] value = null;
					// scanKeys never resolves values and passes null as the value.
					if (reportValue) {
						value = valueStore.resolveValueReference(iterator.getValue());
					}
					scanBarrier.callback(key, value);
					found = iterator.next();
				}
			}
		} finally {
			scanBarrier.endScan();
		}
	}

	@Override
	public Lock obtainLock(String suffix) {
		return lockProvider.obtainLock(suffix);
	}

	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		// The system property is read once, at class load. When it is true, the request falls
		// through to the base class.
		if (capability == ICopyAndManagementCapability.class && !HIDE_COPY_ON_WRITE_SUPPORT) {
			return Optional.of((T) siblingStoreCapability);
		}

		return super.getCapability(capability);
	}

	/**
	 * Class that maintains a barrier for modifications of the store by the same
	 * thread while {@link #scan(byte[], byte[], IKeyValueCallback)} or
	 * {@link #scanKeys(byte[], byte[], IKeyValueCallback)} is running. Once the
	 * store was modified during a scan, all further visited keys/values are
	 * cached and only passed to the scan's callback after the scan has
	 * completed.
	 */
	private static class ScanBarrier {

		/** Callback active during an ongoing scan, or <code>null</code> otherwise. */
		private IKeyValueCallback activeCallback = null;

		/**
		 * List of all visited keys during an ongoing scan, or <code>null</code> if not yet
		 * encountered a write operation or there is no active scan.
		 */
		private PairList<byte[], byte[]> cachedKeyValuePairs;

		/**
		 * Informs that the store is currently being modified by the calling
		 * thread. This is supposed to be called by every write operation on the
		 * store. If there is currently a running scan by the same thread, all
		 * further callbacks that would occur during the scan are cached to only
		 * be executed once the scan has ended.
		 */
		private void reportModification() {
			// Writes outside a scan need no buffering.
			if (activeCallback == null) {
				return;
			}

			// Once created, the buffer holds every later callback of this scan, even if no further
			// write happens.
			if (cachedKeyValuePairs == null) {
				cachedKeyValuePairs = new PairList<>();
			}
		}

		/** Needs to be called at the beginning of a scan. */
		private void beginScan(IKeyValueCallback callback) throws StorageException {
			// This rejects nesting across all TsdbStore instances, not only this one, because the
			// barrier belongs to the thread.
			if (activeCallback != null) {
				throw new StorageException("Nested scans on the same store are not supported!");
			}
			activeCallback = callback;
		}

		/**
		 * This method is to be called to report a visited key during an ongoing
		 * scan operation. If the modification barrier for this thread is
		 * currently active, it caches the key/value for a later callback
		 * after the scan has ended. Otherwise, this passes it directly to the
		 * scan's callback.
		 */
		public void callback(byte[] key, byte[] value) {
			if (cachedKeyValuePairs == null) {
				activeCallback.callback(key, value);
			} else {
				cachedKeyValuePairs.add(key, value);
			}
		}

		private void endScan() {
			if (activeCallback == null) {
				throw new AssertionError("Ending a scan that was not started!");
			}

			// State is reset before replaying. Callbacks that run during replay can then write or
			// start a new scan without being buffered or rejected.
			IKeyValueCallback callback = activeCallback;
			PairList<byte[], byte[]> keysValues = cachedKeyValuePairs;
			activeCallback = null;
			cachedKeyValuePairs = null;

			// now with no scan being active, pass all keys/values that were cached
			// during the scan to the callback
			if (keysValues != null) {
				for (int i = 0; i < keysValues.size(); i++) {
					callback.callback(keysValues.getFirst(i), keysValues.getSecond(i));
				}
			}
		}
	}
}
