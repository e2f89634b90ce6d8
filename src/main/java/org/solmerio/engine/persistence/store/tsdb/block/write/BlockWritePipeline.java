package org.solmerio.engine.persistence.store.tsdb.block.write;

import com.google.common.util.concurrent.Futures;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.BlockCache;
import org.solmerio.engine.persistence.store.tsdb.block.IBlockHandle;
import org.solmerio.engine.persistence.store.tsdb.block.compression.IBlockCompressionLayer;
import org.solmerio.engine.persistence.store.tsdb.block.debug.TsdbDebugLogger;
import org.solmerio.engine.persistence.store.tsdb.block.segment.logical.SegmentInTransit;
import org.solmerio.engine.persistence.store.tsdb.block.util.BlockAddressUtils;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.meta.MetaDataStore;
import org.solmerio.engine.persistence.store.tsdb.node.BlockInnerNode;
import org.solmerio.engine.persistence.store.tsdb.node.BlockLeafNode;
import org.solmerio.engine.persistence.store.tsdb.node.BlockNodeBase;
import org.solmerio.engine.persistence.store.tsdb.node.GlobalRootBlockBarrier;
import org.solmerio.engine.persistence.store.tsdb.node.RootBlockAddressManager;
import org.solmerio.engine.persistence.store.tsdb.perf.BlockWritingPerformanceData;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.function.RunnableWithException;

/**
 * The write pipeline for the block-based storage engine.
 * <p>
 * This class handles both writes of new blocks into the store file as well as the invalidation of blocks.
 * <p>
 * When new blocks are written to disk, there are two phases. In the first, these blocks are written into an in-memory
 * cache and given an artificial address, which never corresponds to a physical address in the store file. In the second
 * phase, the block data is handed to the {@link SegmentWritePipeline} for disk-writing.
 * <p>
 * Once these write actions have been scheduled, the segment will be ready for writing to disk, and the artificial
 * addresses of all these blocks will have been replaced by their final, on-disk addresses (which were determined by the
 * {@link SegmentInTransit}).
 * <p>
 * After a segment has been assembled, {@link #registerCleanupActions(List, List, Set)} registers a cleanup action with
 * the {@link GlobalRootBlockBarrier}. That cleanup must wait until a new root block has been written to disk.
 */
public class BlockWritePipeline implements BlockWritePipelineMBean {

	/**
	 * When more than this amount of blocks is buffered, the blocks are written into the next segment.
	 * <p>
	 * NOTE: Making this significantly higher can lead to memory issues.
	 * <p>
	 * NOTE : The limiting factor here is the {@link FreeSpaceManager} data structure as it might not be able to
	 * allocate large enough continuous free chunks for the free space. When using this value increase the number of
	 * segments too.
	 */
	private static final int MIN_BLOCKS_FOR_SEGMENT = 50000;

	/** Block's size for a segment to be ready to be flushed */
	private static final int MIN_BLOCKS_SIZE_FOR_FLUSH =  (int) ByteUnit.MEBIBYTES.toBytes(32);

	/**
	 * The amount of time in milliseconds between attempted force-flushes.
	 */
	public static final long FORCE_FLUSH_PERIOD_MILLIS = 5000;

	private static final Logger LOGGER = LogManager.getLogger();

	/** Low-level block cache. */
	private final BlockCache blockCache;

	/** Performance data object we collect metrics in. */
	private final BlockWritingPerformanceData writingPerformanceData;

	/**
	 * Lookup for mapping from artificial addresses to on-disk addresses. The addresses can be resolved lockless as we
	 * never overwrite any of these mappings in the artificial space. Once the cached data has been written to disk, and
	 * all references to the block have been updated, the lookup will be removed via a finish action from the
	 * {@link GlobalRootBlockBarrier}.
	 */
	private final Map<Long, Long> artificialToDiskAddressLookup = new ConcurrentHashMap<>();

	/**
	 * The ongoing count of accumulated block sizes. This helps controlling how fast we write segments to disk based on
	 * the size of blocks instead of the number.
	 */
	private long currentAccumulatedBlockSize = 0;

	/**
	 * The artificial address counter that will be increased on every assignment and wrapped around to 46 bits (so
	 * always positive).
	 */
	private long addressCounter = 0;

	/**
	 * Set of order preserving artificial block addresses.
	 */
	private final LinkedHashSet<Long> artificialBlockAddresses = new LinkedHashSet<>();

	/**
	 * List of actions that have to be run once, after the next flush of all blocks. This is run while still holding
	 * the lock on {@link #artificialBlockAddresses}.
	 */
	private final List<Runnable> postFlushActions = new ArrayList<>();

	/** Segment write pipeline. */
	private final SegmentWritePipeline segmentWritePipeline;

	/**
	 * The compression layer used to write blocks.
	 */
	private final IBlockCompressionLayer compressionLayer;

	/**
	 * The latest on-disk root block address we encountered. This is used to overwrite the address in the segment.
	 */
	private long latestOnDiskRootBlockAddress = -1;

	/**
	 * Directory that allows encapsulation of the root discovery process based on the leaf owner's store id.
	 */
	private final Map<Long, RootBlockAddressManager> storeIdToRootBlockAddressManager = new ConcurrentHashMap<>();

	/**
	 * Root block address of an inherited root (it does not exist in {@link #artificialToDiskAddressLookup}) to a list
	 * of table/store ids that are using this copy. Those are used to detect when they need to update their respective
	 * managers.
	 */
	private final Map<Long, List<Long>> inheritedRootBlockToStoreId = new ConcurrentHashMap<>();

	/**
	 * Barrier that makes sure that there is a global root block for every segment written to disk.
	 */
	private final GlobalRootBlockBarrier globalBarrier;

	/**
	 * An action that is executed while {@link #artificialBlockAddresses} is locked before the remaining blocks are
	 * flushed.
	 */
	private final RunnableWithException<StorageException> preFlushAction;

	/**
	 * List of addresses that will be passed along with the next segment that is written after all buffered blocks were
	 * handed over.
	 */
	private List<Long> addressesForNextCleanerRun = new ArrayList<>();

	/**
	 * Daemon timer, so the periodic flush thread never keeps the JVM alive on its own.
	 */
	private final Timer timer = new Timer("TSDB Write Generation Timer", true);

	/** CTOR. */
	public BlockWritePipeline(BlockCache blockCache, SegmentWritePipeline segmentWritePipeline,
			IBlockCompressionLayer compressionLayer, GlobalRootBlockBarrier globalBarrier,
			RunnableWithException<StorageException> preFlushAction,
			BlockWritingPerformanceData writingPerformanceData) {
		this.blockCache = blockCache;
		this.segmentWritePipeline = segmentWritePipeline;
		this.compressionLayer = compressionLayer;
		this.globalBarrier = globalBarrier;
		this.preFlushAction = preFlushAction;
		this.writingPerformanceData = writingPerformanceData;

		// The first force-flush runs after 5000 ms and then every 5000 ms. A StorageException is
		// only logged so that later periodic flushes still run.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					flushAllBlocksToDisk();
				} catch (StorageException e) {
					LOGGER.error("Failure during periodic force flushing: " + e.getMessage(), e);
				}
			}
		}, FORCE_FLUSH_PERIOD_MILLIS, FORCE_FLUSH_PERIOD_MILLIS);
	}

	/**
	 * Write an entirely new block into the cache.
	 *
	 * @param isMetaDataRootBlock
	 *            {@code true} iff this block is the new root block of the global meta data store.
	 * @param sliceWriter
	 *            function that will write the data using the slice passed to it. The data must be provided starting at
	 *            position 0. The return value must signal the amount of written bytes to use as the size of the block.
	 * @return artificial block address (that can be used with {@link BlockCache#accessBlock(long)}). Note that the
	 *         returned address is never resolvable to data if the block did not yet hit the disk, only the regular
	 *         block cache data structures can be used to infer useful information.
	 */
	public long writeBlock(boolean isMetaDataRootBlock, Function<ByteArraySlice, Integer> sliceWriter)
			throws StorageException {
		writingPerformanceData.blockWrites.incrementAndGet();

		// The block is filled outside the lock. Only registering the address and the size
		// accounting below are serialized.
		BlockCache.CachedBlock targetBlock = blockCache.acquireUnusedBlock();
		int blockSize = sliceWriter.apply(targetBlock.getCacheSlice());
		targetBlock.completeWithoutNotify(blockSize);
		ByteArraySlice data = targetBlock.getCacheSlice().subSlice(0, blockSize);
		// Not forced: children written moments ago may not have a disk address yet. Those stay
		// artificial here and are resolved when the segment is assembled, where force is set.
		replaceArtificialAddresses(data, false);

		long blockAddress;
		synchronized (artificialBlockAddresses) {
			// ensure that we get 46 bits wrap-around
			addressCounter = (addressCounter + 1) & 0x3fffffffffffL;
			blockAddress = BlockAddressUtils.buildArtificialBlockAddress(isMetaDataRootBlock, addressCounter,
					blockSize);
			// Insertion order matters: a parent is always added after the children it points to.
			// writeOneSegment relies on this to resolve every child before its parent.
			artificialBlockAddresses.add(blockAddress);
			currentAccumulatedBlockSize += blockSize;
			TsdbDebugLogger.log("Wrote new block into cache", blockAddress, data);
			blockCache.returnCacheBlockAsLocked(blockAddress, targetBlock);

			// Runs under the lock, so the writing thread may assemble a whole segment before
			// returning.
			scheduleWriteToDiskIfNeeded();
		}

		return blockAddress;
	}

	/**
	 * Invalidate the given blocks. Blocks that were never written to disk are removed from the cache immediately.
	 * <p>
	 * For blocks that were already written to disk, the disk addresses are collected and handed over with a later
	 * segment.
	 */
	public void invalidate(Collection<Long> blockAddresses) {
		if (blockAddresses.isEmpty()) {
			return;
		}
		writingPerformanceData.blockInvalidations.addAndGet(blockAddresses.size());
		List<Long> blockAddressesToInvalidate = new ArrayList<>();
		synchronized (artificialBlockAddresses) {
			for (long blockAddress : blockAddresses) {
				boolean isArtificial = BlockAddressUtils.isArtificialAddress(blockAddress);
				Long mappedDiskAddress = null;
				if (isArtificial) {
					mappedDiskAddress = artificialToDiskAddressLookup.get(blockAddress);
				}
				// Never resolved: drop the address from the buffer and undo its size. The cache
				// entry is released after the lock is left.
				if (isArtificial && mappedDiskAddress == null) {
					// Simple case: Block was never written to disk. We can just invalidate the address and reuse it
					// later.
					writingPerformanceData.fastBlockInvalidations.incrementAndGet();
					blockAddressesToInvalidate.add(blockAddress);
					int length = BlockAddressUtils.getBlockLength(blockAddress);
					artificialBlockAddresses.remove(blockAddress);
					currentAccumulatedBlockSize -= length;
					TsdbDebugLogger.log("Invalidated artificial address", blockAddress);
				} else if (isArtificial) {
					// The block was already resolved to a disk address, so the disk address is cleaned up later.
					TsdbDebugLogger.log("Invalidated mapped artificial address", blockAddress, mappedDiskAddress);
					// Both resolved artificial blocks and plain disk blocks are only collected
					// here. They reach the cleaner with a later segment, see
					// submitSegmentForWriting.
					addressesForNextCleanerRun.add(mappedDiskAddress);
				} else {
					TsdbDebugLogger.log("Invalidated disk address", blockAddress);
					addressesForNextCleanerRun.add(blockAddress);
				}
			}
		}
		// Outside the lock, so cache releases do not stall writers. A failing address is logged
		// and the rest are still released.
		removeInvalidatedBlocksFromCache(blockAddressesToInvalidate);
	}

	/**
	 * Removes invalidated blocks from the cache so those can be reused again.
	 */
	private void removeInvalidatedBlocksFromCache(List<Long> blockAddressesToInvalidate) {
		for (long blockAddress : blockAddressesToInvalidate) {
			try {
				IBlockHandle handle = blockCache.accessBlock(blockAddress);
				handle.releaseBlock(); // disarm cleaner
				handle.releaseBlock(); // clear cache
			} catch (StorageException e) {
				LOGGER.error("Failed to invalidate/release block for address " + blockAddress + ": " + e.getMessage(),
						e);
			}
		}
	}

	/** Schedules writing if specific thresholds have been reached. */
	private void scheduleWriteToDiskIfNeeded() throws StorageException {
		// Keep this critical section small as it blocks a bunch of reader threads from reading from/writing to the
		// cache!
		if (artificialBlockAddresses.size() > MIN_BLOCKS_FOR_SEGMENT
				|| currentAccumulatedBlockSize > MIN_BLOCKS_SIZE_FOR_FLUSH) {
			writeOneSegment();
		}
	}

	/**
	 * Initiate the writing of all remaining artificial blocks into disk (flushing them all).
	 *
	 * @return a list of futures that represents the execution of the flush. The order of the futures has no semantic
	 *         properties.
	 */
	private List<Future<?>> flushAllBlocksToDisk() throws StorageException {
		List<Future<?>> allFutures;
		// The pre-flush action changes the meta data store's tree under its lock, which is taken first here, as by
		// the meta data store, whose changes write blocks under this pipeline's lock.
		synchronized (globalBarrier.getMetaDataModificationLock()) {
			synchronized (artificialBlockAddresses) {
				// Runs under the same lock as the flush, so nothing new can be buffered between the
				// pre-flush action and emptying the buffer.
				preFlushAction.run();

				allFutures = new ArrayList<>();
				// write one segment at a time
				while (!artificialBlockAddresses.isEmpty()) {
					allFutures.add(writeOneSegment());
				}
				// Runs every post-flush action registered so far, still under the lock.
				// registerCleanupActions also takes this lock to add to the list.
				postFlushActions.forEach(Runnable::run);
				postFlushActions.clear();
			}
		}
		return allFutures;
	}

	/**
	 * Ends the internal repeated flush cycle and flushes the current remaining data.
	 * <p>
	 * The method returns a list of futures that represent the execution of the final flush. The order of the futures
	 * has no semantic properties.
	 */
	public List<Future<?>> flushAndClose() throws StorageException {
		// cancel stops future periodic runs but does not interrupt one already executing. That one
		// and the final flush serialize on the lock.
		timer.cancel();
		return flushAllBlocksToDisk();
	}

	/** Write a full segment to disk. */
	private Future<?> writeOneSegment() throws StorageException {
		// Caller holds the lock. An empty buffer yields a completed future instead of an empty
		// segment.
		if (artificialBlockAddresses.isEmpty()) {
			return Futures.immediateVoidFuture();
		}
		segmentWritePipeline.segmentWritingPerformanceData.segmentWrites.incrementAndGet();

		long start = System.nanoTime();
		SegmentInTransit writeSegment = segmentWritePipeline.getNextWriteSegment();

		List<IBlockHandle> artificialBlocksToFree = new ArrayList<>();
		Iterator<Long> iterator = artificialBlockAddresses.iterator();

		List<Long> newArtificialAddressesInLookup = new ArrayList<>();
		Set<Long> affectedStoreIds = new HashSet<Long>();

		while (iterator.hasNext()) {
			long artificialAddress = iterator.next();

			// The data is copied into a fresh cache block because it is rewritten with disk
			// addresses. The artificial entry stays readable under its old address until the
			// cleanup action releases it.
			BlockCache.CachedBlock freeBlock = blockCache.acquireUnusedBlock();
			IBlockHandle blockHandle = blockCache.accessBlock(artificialAddress);
			ByteArraySlice artificialData = blockHandle.accessData();
			ByteArraySlice.copy(artificialData, 0, freeBlock.getCacheSlice(), 0, artificialData.getLength());
			freeBlock.completeWithoutNotify(artificialData.getLength());

			// Releases only the access taken above. The entry itself is released again in the
			// barrier cleanup.
			blockHandle.releaseBlock();

			ByteArraySlice newData = freeBlock.accessData();
			// Forced: by insertion order every child was written earlier, either in a previous
			// segment or in this loop. A missing mapping throws AssertionError.
			BlockNodeBase node = replaceArtificialAddresses(newData, true);
			affectedStoreIds.add(node.getStoreId());

			// now we compress data and write it into the segment
			ByteArraySlice compressed = compressionLayer.compress(newData);

			// If the compressed block does not fit, it stays buffered for the next segment.
			// Stopping here keeps the parent-after-child order.
			if (writeSegment.hasSpace(compressed.getLength())) {
				long diskAddress = writeSegment.storeBlock(compressed);
				TsdbDebugLogger.log("Resolved artificial block to disk block", artificialAddress, diskAddress, newData);
				artificialToDiskAddressLookup.put(artificialAddress, diskAddress);
				newArtificialAddressesInLookup.add(artificialAddress);

				if (BlockAddressUtils.isArtificialRootBlockAddress(artificialAddress)) {
					// Only metadata root blocks update this value. It starts at -1 until the first
					// one reaches a segment.
					latestOnDiskRootBlockAddress = diskAddress;
				}

				// the artificial cache entry can be freed once the cleanup actions run
				artificialBlocksToFree.add(blockHandle);

				// now remove the artificial block from our tracking
				iterator.remove();
				// Subtracts the uncompressed length encoded in the address, which matches what
				// writeBlock added.
				currentAccumulatedBlockSize -= BlockAddressUtils.getBlockLength(artificialAddress);
				writeSegment.markBlockForCacheRelease(freeBlock);

				// make the block available in the cache under its disk address
				blockCache.returnCacheBlockAsLocked(diskAddress, freeBlock);
			} else {
				blockCache.returnUnusedCacheBlock(freeBlock);
				break;
			}
		}

		// Every segment carries the latest known metadata root, even if no new root block is
		// inside it.
		writeSegment.storeMetaDataRootBlockAddress(latestOnDiskRootBlockAddress);
		Future<?> future = submitSegmentForWriting(writeSegment);
		// Registered after submission. The barrier runs it only once a new root block is on disk.
		registerCleanupActions(artificialBlocksToFree, newArtificialAddressesInLookup, affectedStoreIds);

		segmentWritePipeline.segmentWritingPerformanceData.segmentAssemblyNanos
				.addAndGet(System.nanoTime() - start);

		return future;
	}

	/**
	 * Submits a {@link SegmentInTransit} for writing to disk, possibly together with a list of addresses to free.
	 * <p>
	 * Note, that the addresses are only passed along once no artificial blocks remain buffered.
	 */
	private Future<?> submitSegmentForWriting(SegmentInTransit writeSegment) {
		Future<?> future;
		// Collected addresses are handed over only with the segment that empties the buffer. The
		// list is then replaced, so later invalidations go to a later segment.
		if (artificialBlockAddresses.isEmpty() && !addressesForNextCleanerRun.isEmpty()) {
			future = segmentWritePipeline.returnSegmentForWriting(writeSegment, addressesForNextCleanerRun);
			addressesForNextCleanerRun = new ArrayList<>();
		} else {
			future = segmentWritePipeline.returnSegmentForWriting(writeSegment, Collections.emptyList());
		}
		return future;
	}

	/**
	 * Register address cleanup actions to the global barrier (as they have to be synchronized with the global root
	 * pointer)
	 */
	private void registerCleanupActions(List<IBlockHandle> artificialBlocksToFree,
			List<Long> newArtificialAddressesInLookup, Set<Long> affectedStoreIds) {
		// Runs as a barrier finish action, not on the thread that assembled the segment.
		globalBarrier.addCurrentOperationFinishAction(() -> {
			for (IBlockHandle handle : artificialBlocksToFree) {
				handle.releaseBlock(); // make entry reusable
			}

			// Stores copied from an inherited root that was just resolved must also refresh their
			// managers.
			for (long artificialAddress : newArtificialAddressesInLookup) {
				affectedStoreIds
						.addAll(CollectionUtils.emptyIfNull(inheritedRootBlockToStoreId.get(artificialAddress)));
			}

			refreshAndResolveRootBlocks(affectedStoreIds);

			// we have to claim the lock so that nobody runs the post flush actions while we add to them
			synchronized (artificialBlockAddresses) {
				// Removing the mappings is deferred twice: first until the next full flush, then
				// until that flush's barrier finishes. Addresses resolved here stay resolvable
				// until then.
				postFlushActions.add(() -> {
					globalBarrier.addCurrentOperationFinishAction(() -> {
						TsdbDebugLogger.logMultiple("Removed from artificial to disk lookup",
								newArtificialAddressesInLookup);
						CollectionUtils.removeAll(artificialToDiskAddressLookup.keySet(),
								newArtificialAddressesInLookup);
						CollectionUtils.removeAll(inheritedRootBlockToStoreId.keySet(),
								newArtificialAddressesInLookup);
					});
				});
			}
		});
	}

	/** Refreshes (resolves) all affected root block addresses for the given store IDs. */
	private void refreshAndResolveRootBlocks(Set<Long> storeIds) {
		for (long storeId : storeIds) {
			RootBlockAddressManager rootBlockAddressManager = storeIdToRootBlockAddressManager.get(storeId);
			// Store ids without a registered manager are skipped.
			if (rootBlockAddressManager == null) {
				// no manager registered for this store id
				continue;
			}
			rootBlockAddressManager.refreshAndResolveAddress();
		}
	}

	/**
	 * Replaces all artificial addresses in the data block and returns the contained node.
	 *
	 * @param force if set, all artificial addresses have to be resolveable
	 */
	private BlockNodeBase replaceArtificialAddresses(ByteArraySlice slice, boolean force) {
		// Only inner nodes and leaves of store id 0 contain block addresses. Any other leaf is
		// returned unchanged.
		BlockNodeBase node = BlockNodeBase.wrap(slice);
		if (node.isInnerNode()) {
			replaceArtificialAddressesInInnerNode((BlockInnerNode) node, force);
		} else if (node.getStoreId() == 0) {
			// leaf with metadata-store entries
			replaceArtificialAddressesInMetaStoreLeaf((BlockLeafNode) node, force);
		}

		return node;
	}

	/**
	 * replaces all artificial addresses in the given node, if forced, all artificial addresses have to be resolveable.
	 */
	private void replaceArtificialAddressesInInnerNode(BlockInnerNode node, boolean force) throws AssertionError {
		// An inner node has keyCount + 1 child pointers, e.g. 3 keys give pointers 0 to 3, hence
		// <=.
		for (int i = 0; i <= node.getKeyCount(); i++) {
			// check if it is artificial, and resolve it
			long artificialAddress = node.getChildPointer(i);
			if (BlockAddressUtils.isArtificialAddress(artificialAddress)) {
				Long diskAddress = artificialToDiskAddressLookup.get(artificialAddress);
				if (diskAddress == null) {
					if (force) {
						// something is wrong in our flow
						TsdbDebugLogger.log("Failed to resolved artificial address for replacement", artificialAddress);
						throw new AssertionError("Failed to resolve artificial address " + artificialAddress
								+ " (logical id: " + BlockAddressUtils.getArtificialId(artificialAddress) + ")");
					}
					// otherwise, it is not an error case, but the address cannot be replaced yet.
				} else {
					node.setChildPointer(i, diskAddress);
				}
			}
		}
	}

	/**
	 * Replaces the artificial addresses in metadata store leaves.
	 */
	private void replaceArtificialAddressesInMetaStoreLeaf(BlockLeafNode node, boolean force) {
		for (int i = 0; i < node.getKeyCount(); i++) {
			if (MetaDataStore.isRootBlockKey(node.getKey(i))) {
				ByteArraySlice value = node.getValue(i);
				// A root pointer value must be exactly 8 bytes. Any other length throws
				// AssertionError.
				if (value.getLength() != Long.BYTES) {
					throw new AssertionError("Expected long value for root pointer to be stored here!");
				}

				// replace artificial address here
				long artificialAddress = value.getLong(0);
				if (BlockAddressUtils.isArtificialAddress(artificialAddress)) {
					Long diskAddress = artificialToDiskAddressLookup.get(artificialAddress);
					if (diskAddress == null) {
						if (force) {
							// something is wrong in our flow
							TsdbDebugLogger.log("Failed to resolve artificial address", artificialAddress);
							throw new AssertionError("Failed to resolve artificial address " + artificialAddress
									+ " (logical id: " + BlockAddressUtils.getArtificialId(artificialAddress) + ")");
						}
						// otherwise, it is not an error case, but the address cannot be replaced yet.
					} else {
						// Written in place into the slice, so the caller's data now holds the disk
						// address.
						value.setLong(0, diskAddress);
					}
				}
			}
		}
	}

	/**
	 * Given a block address, will resolve it into the on-disk address, if it was an artificial address. Those are
	 * allowed to not have disk addresses, so the original input might be returned.
	 */
	public long resolveBlockAddress(long blockAddress) {
		if (!BlockAddressUtils.isArtificialAddress(blockAddress)) {
			return blockAddress;
		}
		// Returns the input unchanged for disk addresses and for artificial ones not yet written.
		return artificialToDiskAddressLookup.getOrDefault(blockAddress, blockAddress);
	}

	/**
	 * Registers a root block address manager for its store id
	 */
	public void registerRootBlockAddressManager(RootBlockAddressManager manager) {
		// One manager per table id; a second registration for the same id throws AssertionError.
		RootBlockAddressManager oldManager = storeIdToRootBlockAddressManager.put(manager.getTableId(), manager);
		if (oldManager != null) {
			throw new AssertionError(
					"Attempted to register root block manager for id " + manager.getTableId() + " more than once!");
		}
	}

	/**
	 * Deregisters the manager for its store id
	 */
	public void deregisterRootBlockAddressManager(RootBlockAddressManager manager) {
		RootBlockAddressManager storedManager = storeIdToRootBlockAddressManager.remove(manager.getTableId());
		if (storedManager == null) {
			throw new AssertionError("Attempted to remove root block manager that was never registered for store id "
					+ manager.getTableId());
		}
		if (storedManager != manager) {
			throw new AssertionError(
					"Attempted to remove different root block manager than the stored one for store id " + manager.getTableId());
		}
	}

	/**
	 * registers a store copy
	 *
	 * @param tableId                  the table id of the new table
	 * @param initialRootBlockAddress  the initial root block address
	 */
	public void registerStoreCopy(long tableId, long initialRootBlockAddress) {
		// Artificial addresses already in the lookup are skipped. Repeated copies of the same root
		// merge their table ids into one list.
		if (artificialToDiskAddressLookup.containsKey(initialRootBlockAddress)) {
			// this address is already tracked
			return;
		}
		inheritedRootBlockToStoreId.merge(initialRootBlockAddress, Collections.singletonList(tableId),
				(existing, added) -> CollectionUtils.unionList(existing, added));
	}

	/** {@inheritDoc} */
	@Override
	public long getArtificialBlockCount() {
		// Read without the lock, so the reported values may already be outdated.
		return artificialBlockAddresses.size();
	}

	/** {@inheritDoc} */
	@Override
	public long getAccumulatedBlockSize() {
		// Uncompressed bytes of the blocks still buffered; invalidation and segment assembly
		// subtract from it.
		return currentAccumulatedBlockSize;
	}
}
