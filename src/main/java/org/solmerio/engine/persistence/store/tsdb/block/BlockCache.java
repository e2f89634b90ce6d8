package org.solmerio.engine.persistence.store.tsdb.block;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.debug.TsdbDebugLogger;
import org.solmerio.engine.persistence.store.tsdb.block.util.BlockAddressUtils;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.perf.BlockCachePerformanceData;
import org.solmerio.lib.commons.filesystem.ByteUnit;

/**
 * A cache for disk blocks. It can be interacted with via {@link #accessBlock(long)} and
 * {@link #acquireUnusedBlock()}. The first tries to get a block from the cache or to allocate a free block
 * that then is passed to the {@link #cacheLoader} to be filled and then returned to the caller,
 * locking the block. The second method is usually used to allocate a fresh block for writing to a B-Tree.
 * Later, after the blocks address on disk is known, a block can be
 * returned to the cache via the {@link #returnCacheBlockAsLocked(long, CachedBlock)} method.
 * The method {@link #forceEvictCleanedDiskBlocks(List)} is used to tell the cache that a bunch of disk blocks
 * has been cleaned and should no longer be used.
 * <p>
 * The block cache gets a fixed allocation amount that will be split by the block cache into smaller
 * arrays to account for potential fragmentation, see {@link #ALLOCATION_SIZE}. See {@link ByteArraySlice}
 * for more details around those slices that are passed around.
 */
public class BlockCache {

	/**
	 * Try to allocate in units of 1GiB to account for fragmentation if the available cache size
	 * exceeds 1GiB.
	 */
	private static final int ALLOCATION_SIZE = (int) ByteUnit.GIBIBYTES.toBytes(1);

	/**
	 * Number of blocks to inspect to find the best candidate to be removed from the cache
	 * (approximated LRU).
	 */
	private static final int BLOCKS_TO_CHECK_FOR_LRU_APPROXIMATION = 2;

	/** The function to call to populate cache blocks. */
	private final BiConsumer<Long, CachedBlock> cacheLoader;

	private final BlockCachePerformanceData performanceData;

	/**
	 * The array that holds all cache blocks. Blocks to be evicted are searched by
	 * randomly picking unlocked blocks from this array.
	 */
	private final CachedBlock[] allCacheBlocks;

	/**
	 * The mapping from a disk location to the block that contains its data. The data can
	 * be inspected after a fresh lock was obtained.
	 */
	private final ConcurrentMap<Long, CachedBlock> activeBlocks;

	/**
	 * All blocks that are currently not in use at all (no address, not locked). This is used to quickly find
	 * a block to use when some operation wants to write something.
	 */
	private final ConcurrentLinkedQueue<CachedBlock> freeBlocks = new ConcurrentLinkedQueue<>();

	/** The number of blocks that are currently locked. See {@link CachedBlock#lockCount}. */
	private final AtomicInteger lockedBlocks = new AtomicInteger();

	/** Monotonic counter that is assigned to blocks when their lock count is decreased to zero. */
	private final AtomicLong sequenceCounter = new AtomicLong();

	/**
	 * @param sizeInMB    Cache size in megabytes.
	 * @param cacheLoader The function that will be called with the block address and a block
	 *                    whose slice is to be filled with the data from that address on disk. <b>This callback must
	 *                    complete the sub-slice with the amount of filled data by calling
	 *                    {@link CachedBlock#completeAndNotify(int)}, otherwise, readers of the block will wait forever.
	 *                    The consumer may complete the block with an exception.</b>
	 */
	public BlockCache(int sizeInMB, BiConsumer<Long, CachedBlock> cacheLoader,
			BlockCachePerformanceData performanceData) {
		this.cacheLoader = cacheLoader;
		this.performanceData = performanceData;
		long sizeInBytes = ByteUnit.MEBIBYTES.toBytes(sizeInMB);

		// Blocks are 4096 bytes each. For example, 100 MB is 104,857,600 bytes, which gives 25,600
		// blocks.
		int cacheBlockCount = (int) (sizeInBytes / 4096);
		allCacheBlocks = new CachedBlock[cacheBlockCount];

		int index = 0;
		// Backing arrays are at most 1 GiB each. A 3072 MB cache uses three arrays of 262,144
		// blocks. Both bounds are multiples of 4096, so no block straddles two arrays.
		for (long size = 0; size < sizeInBytes; size += ALLOCATION_SIZE) {
			byte[] array = new byte[(int) Math.min(ALLOCATION_SIZE, sizeInBytes - size)];
			for (int i = 0; i < array.length; i += 4096) {
				allCacheBlocks[index++] = new CachedBlock(new ByteArraySlice(array, i, 4096));
			}
		}

		freeBlocks.addAll(Arrays.asList(allCacheBlocks));
		// Caffeine is used here only as a concurrent map. Its computeIfAbsent is atomic per
		// address, so concurrent accesses to one address share a single load.
		activeBlocks = Caffeine.newBuilder()
				.initialCapacity(2 * cacheBlockCount)
				.<Long, CachedBlock>build()
				.asMap();

		// This is a daemon thread, so it does not keep the JVM alive. Once a second it samples the
		// fraction of blocks with at least one lock.
		new Timer("TSDB Block Cache Statistics", true)
				.schedule(new TimerTask() {
					@Override
					public void run() {
						double lockedFraction = (double) lockedBlocks.get() / allCacheBlocks.length;
						performanceData.updateLockedBlocksFraction(lockedFraction);
					}
				}, 1000, 1000);
	}

	/**
	 * Tries to access the block. This will load the block from disk if not yet present in
	 * the cache and then return it once it has been obtained. If data that was loaded from disk
	 * failed to be fetched, it will keep throwing the original exception to clients until it has
	 * been removed from the cache.
	 *
	 * @return The block. Release the lock obtained on the block once no longer needed. Blocks are
	 * loaded from disk as needed and their data can be retrieved via
	 * {@link CachedBlock#accessData()}.
	 */
	public IBlockHandle accessBlock(long blockAddress) throws StorageException {
		performanceData.cacheAccesses.getAndIncrement();
		long start = System.nanoTime();
		try {
			return accessBlockInnerLoop(blockAddress);
		} finally {
			performanceData.cacheAccessNanos.addAndGet(System.nanoTime() - start);
		}
	}

	private CachedBlock accessBlockInnerLoop(long blockAddress) throws StorageException {
		// A block found in the map can be evicted and reused for another address before it is
		// locked. After 100 failed attempts, the access gives up with an exception.
		for (int attempts = 0; attempts < 100; attempts++) {
			// Refilling the free queue first lets the loader below poll a block. Another thread
			// may still take it first.
			ensureFreeBlocks();

			CachedBlock cacheBlock = activeBlocks.computeIfAbsent(blockAddress, address -> {
				performanceData.cacheMisses.getAndIncrement();
				CachedBlock block = freeBlocks.poll();
				// Returning null stores no mapping, so the next attempt retries. Each such attempt
				// is counted as another miss.
				if (block == null) {
					return null;
				}

				if (block.currentAddress != 0 || block.isLocked()) {
					throw new AssertionError("Expected obtained free block to not have an address or lock state");
				}

				// The address is set and the loader started while holding the block's monitor.
				// Readers wait on that same monitor in accessData.
				synchronized (block) {
					block.currentAddress = address;
					cacheLoader.accept(address, block);
				}
				return block;
			});

			// On success the block is locked for the caller, who must call releaseBlock.
			if (cacheBlock != null && cacheBlock.refreshAccessIfValid(blockAddress)) {
				return cacheBlock;
			}

			// this block was already reused for another location on disk, retry again
		}

		throw new StorageException(
				"Failed to access/load block. This either hints at exhaustion of the free block pool or an infinite loop.");
	}

	/** For internal writing purposes, returns a newly allocated block that is currently unused. */
	public CachedBlock acquireUnusedBlock() {
		// The returned block is not locked and has address 0. It stays out of both the map and the
		// free queue until it is returned.
		while (true) {
			CachedBlock block = freeBlocks.poll();
			if (block == null) {
				ensureFreeBlocks();
			} else {
				if (block.currentAddress != 0 || block.isLocked()) {
					throw new AssertionError("Expected obtained free block to not have an address or lock state");
				}
				return block;
			}
		}
	}

	/**
	 * Ensures that the {@link #freeBlocks} list has at least one
	 * non-locked block available. This works by evicting existing blocks from the
	 * existing cache as needed.
	 */
	private void ensureFreeBlocks() {
		if (!freeBlocks.isEmpty()) {
			return;
		}

		long start = System.nanoTime();
		try {
			// The loop runs until one candidate is actually freed. Candidates that became locked,
			// are still loading, or have no address are skipped.
			for (CachedBlock candidateBlock = findNextBlockToBeEvicted();
				 !candidateBlock.moveToFreeBlocksIfUnlocked();
				 candidateBlock = findNextBlockToBeEvicted()) {
				// loop - candidate was locked or was already moved to free block queue
			}
		} finally {
			performanceData.freeBlockSearchNanos.addAndGet(System.nanoTime() - start);
		}
	}

	/**
	 * Finds the block that should be evicted from the cache when an entry needs to be moved
	 * to free blocks, using an approximated LRU strategy.
	 */
	private CachedBlock findNextBlockToBeEvicted() {
		// Of two randomly sampled unlocked blocks, the one released longer ago is chosen. For
		// example, between lastAccess 17 and 42, the block with 17 wins.
		CachedBlock candidateBlock = findRandomUnlockedBlock();
		for (int i = 1; i < BLOCKS_TO_CHECK_FOR_LRU_APPROXIMATION; i++) {
			CachedBlock otherCandidate = findRandomUnlockedBlock();
			if (otherCandidate.lastAccess < candidateBlock.lastAccess) {
				candidateBlock = otherCandidate;
			}
		}
		return candidateBlock;
	}

	/**
	 * Finds a random block that is currently not locked. Note that the block may
	 * become locked again after it has been returned.
	 */
	private CachedBlock findRandomUnlockedBlock() {
		while (true) {
			// This keeps sampling as long as the chosen blocks are locked.
			int index = ThreadLocalRandom.current().nextInt(allCacheBlocks.length);
			CachedBlock cacheBlock = allCacheBlocks[index];
			if (!cacheBlock.isLocked()) {
				return cacheBlock;
			}
		}
	}

	/**
	 * Returns the given unused cache block to the pool of blocks available for later use in writing
	 * operations. This method is supposed be called on a block retrieved via {@link #acquireUnusedBlock()}.
	 */
	public void returnUnusedCacheBlock(CachedBlock unusedBlock) {
		if (unusedBlock.isLocked()) {
			throw new AssertionError("Attempted to return locked block as unused! Lock count: " + unusedBlock.lockCount);
		}

		// Clearing resets the address to 0. Every block polled from the free queue relies on that.
		unusedBlock.clearData();
		freeBlocks.add(unusedBlock);
	}

	/**
	 * Returns the given cache block as containing valid data that has been written to
	 * disk at the given address. The block is locked and made available in the cache
	 * under that address.
	 *
	 * @param address The address that the data associated with the block has been written to.
	 * @param block   The block, see {@link #acquireUnusedBlock()}.
	 */
	public void returnCacheBlockAsLocked(long address, CachedBlock block) {
		// The address is set before locking so the address check passes. The block enters the map
		// already locked, so eviction cannot take it before the caller releases it.
		block.currentAddress = address;
		if (!block.refreshAccessIfValid(address)) {
			throw new AssertionError("Could not lock newly returned block!");
		}

		activeBlocks.put(address, block);
	}

	/**
	 * If the given disk blocks are cached, removes them from the cache and moves them to
	 * {@link #freeBlocks}. The blocks must not be locked.
	 *
	 * @param diskAddresses The addresses of disk blocks to evict.
	 */
	public void forceEvictCleanedDiskBlocks(List<Long> diskAddresses) {
		for (long address : diskAddresses) {
			if (BlockAddressUtils.isArtificialAddress(address)) {
				throw new AssertionError(
						"This may only be called for disk addresses but was called for artificial address!");
			}

			// The mapping is removed before freeing, so no new reader can look up this address.
			CachedBlock cachedBlock = activeBlocks.remove(address);
			if (cachedBlock == null) {
				continue;
			}

			// data should not be locked, otherwise the cleaner has messed up
			if (cachedBlock.isLocked()) {
				throw new AssertionError("Encountered locked block during cleaner triggered force eviction!");
			}

			cachedBlock.moveToFreeBlocksIfUnlocked();
		}
	}

	/**
	 * A single cached block. It has a {@link #cacheSlice slice}
	 * that is managed as a single entry in the {@link #allCacheBlocks} array. This slice
	 * is used to pass data to and from the underlying disk.
	 * <p>
	 * All state modifications of one block must be atomic, therefore, the methods are
	 * synchronized.
	 */
	@SuppressWarnings("FieldAccessedSynchronizedAndUnsynchronized")
	public class CachedBlock implements IBlockHandle {

		/** The slice that data is read to and from. */
		private final ByteArraySlice cacheSlice;

		/**
		 * The number of clients that need this block and therefore have asked for its
		 * data and have not yet released it. This is used to know when a block can be
		 * removed from the cache. It is incremented each time a user obtains
		 * this block using {@link #refreshAccessIfValid(long)} and decremented
		 * once the user called {@link #releaseBlock()}.
		 * <p>
		 * Any number of concurrent users may access the data after asking for it, provided
		 * the data has been loaded successfully (see {@link #accessData()}).
		 */
		private int lockCount = 0;

		/**
		 * The address of the data, or 0 if this cache slice is not associated with any address.
		 */
		private long currentAddress = 0;

		/**
		 * Actual slice of this block if filled, or <code>null</code> if not filled yet or
		 * if the loading the data failed.
		 */
		private ByteArraySlice actualSlice;

		/**
		 * Any exception that happened while trying to get the block from disk.
		 * This is thrown by {@link #accessData()}.
		 */
		private StorageException exception;

		/**
		 * The value of the {@link #sequenceCounter} when the lock count was
		 * changed from 1 to 0.
		 */
		private long lastAccess;

		public CachedBlock(ByteArraySlice slice) {
			this.cacheSlice = slice;
		}

		/**
		 * This method moves the block to {@link #freeBlocks} if the following are true:
		 * <ul>
		 * <li><code>lockCount == 0</code>.</li>
		 * <li><code>actualSlice != null || exception != null</code></li>
		 * <li><code>currentAddress != 0</code></li>
		 * </ul>
		 */
		private synchronized boolean moveToFreeBlocksIfUnlocked() {
			// A block still loading is refused because the loader will still write into its slice.
			// Address 0 means it is already free, which keeps it from being queued twice.
			if (lockCount > 0 || (actualSlice == null && exception == null) || currentAddress == 0) {
				return false;
			}

			activeBlocks.remove(currentAddress);
			clearData();
			freeBlocks.add(this);
			return true;
		}

		/**
		 * Clears all local state for data loading and sets address to zero such that it
		 * no longer represents an actual block of the file.
		 */
		private synchronized void clearData() {
			actualSlice = null;
			exception = null;
			currentAddress = 0;
			lastAccess = 0;
			if (lockCount != 0) {
				throw new AssertionError("Only non-locked blocks should be cleared!");
			}
		}

		@Override
		public synchronized boolean refreshAccessIfValid(long address) {
			// The address check and the increment happen under one monitor. A block recycled for
			// another address is never locked under the old one.
			if (currentAddress == address) {
				lockCount++;
				// lockedBlocks counts blocks, not locks. Three holders of one block count once.
				if (lockCount == 1) {
					lockedBlocks.incrementAndGet();
				}
				return true;
			} else {
				return false;
			}
		}

		@Override
		public synchronized void releaseBlock() {
			if (--lockCount < 0) {
				throw new AssertionError("Released block " + BlockAddressUtils.toString(currentAddress)
						+ " that was not locked before!");
			}
			if (lockCount == 0) {
				lockedBlocks.decrementAndGet();

				// Artificial blocks are dropped from the cache on their last release, so their
				// data is not kept for later reads.
				if (BlockAddressUtils.isArtificialAddress(currentAddress)) {
					TsdbDebugLogger.log("Final release of artificial block", currentAddress);
					// clear memory associated with artificial address once its used
					activeBlocks.remove(currentAddress);
					moveToFreeBlocksIfUnlocked();
				} else {
					// Only disk blocks get a recency stamp. findNextBlockToBeEvicted prefers the
					// smallest stamp.
					lastAccess = sequenceCounter.getAndIncrement();
				}
			}
		}

		/** Whether the block is currently locked. */
		private boolean isLocked() {
			return lockCount > 0;
		}

		@Override
		public long getCurrentAddress() {
			return currentAddress;
		}

		@SuppressWarnings("null")
		@Override
		public synchronized ByteArraySlice accessData() throws StorageException {
			if (BlockAddressUtils.isArtificialAddress(currentAddress)) {
				// artificial addresses have their data already completed
				if (actualSlice == null && exception == null) {
					throw new AssertionError("Data not yet loaded!");
				}
			} else {
				// Disk blocks wait until the loader completes them. An interrupt does not end the
				// wait.
				boolean interrupted = false;
				while (actualSlice == null && exception == null) {
					try {
						wait();
					} catch (InterruptedException e) {
						interrupted = true;
					}
				}
				if (interrupted) {
					Thread.currentThread().interrupt();
				}
			}
			// A failed load keeps throwing the stored exception until the block is evicted. Blocks
			// holding an exception are eligible for eviction.
			if (exception != null) {
				throw exception;
			}
			return actualSlice;
		}

		public ByteArraySlice getCacheSlice() {
			return cacheSlice;
		}

		/**
		 * Called once the caller of {@link #getCacheSlice()} has filled the cacheSlice and
		 * the cacheSlice is now ready for use.
		 */
		public synchronized void completeAndNotify(int length) {
			completeWithoutNotify(length);
			notifyAll();
		}

		/**
		 * Like {@link #completeAndNotify(int)}, but avoids locking, to be used in synchronized blocks.
		 */
		@SuppressWarnings("FieldAccessedSynchronizedAndUnsynchronized")
		public void completeWithoutNotify(int length) {
			// No reader is woken here. This is only valid while nobody can be waiting yet, such as
			// inside the loader of accessBlock, where the block is not yet reachable by other
			// threads.
			actualSlice = cacheSlice.subSlice(0, length);
		}

		/**
		 * Called in case of an exception while loading the block data. Marks this
		 * block as completed. If the block is currently accessed by a reader, this will
		 * cause an exception to be thrown. If the block is not currently accessed,
		 * the exception will be thrown upon the next access.
		 */
		public synchronized void completeWithException(StorageException exception) {
			this.exception = exception;
			notifyAll();
		}

		@Override
		public String toString() {
			return "CachedBlock{" +
					"cacheSlice=" + cacheSlice +
					", lockCount=" + lockCount +
					", currentAddress=" + currentAddress +
					", actualSlice=" + actualSlice +
					", exception=" + exception +
					", lastAccess=" + lastAccess +
					'}';
		}
	}

}
