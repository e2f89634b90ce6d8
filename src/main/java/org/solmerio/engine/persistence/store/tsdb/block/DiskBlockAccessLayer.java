package org.solmerio.engine.persistence.store.tsdb.block;

import java.util.Collection;
import java.util.List;
import java.util.OptionalLong;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.compression.IBlockCompressionLayer;
import org.solmerio.engine.persistence.store.tsdb.block.debug.TsdbDebugLogger;
import org.solmerio.engine.persistence.store.tsdb.block.segment.logical.LogicalSegmentManager;
import org.solmerio.engine.persistence.store.tsdb.block.segment.physical.IPhysicalSegmentStore;
import org.solmerio.engine.persistence.store.tsdb.block.util.BlockAddressUtils;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.block.write.BlockWritePipeline;
import org.solmerio.engine.persistence.store.tsdb.block.write.SegmentWritePipeline;
import org.solmerio.engine.persistence.store.tsdb.block.write.TsdbCleaner;
import org.solmerio.engine.persistence.store.tsdb.node.GlobalRootBlockBarrier;
import org.solmerio.engine.persistence.store.tsdb.node.RootBlockAddressManager;
import org.solmerio.engine.persistence.store.tsdb.perf.BlockReadingPerformanceData;
import org.solmerio.engine.persistence.store.tsdb.perf.PerformanceLogWriterThread;
import org.solmerio.engine.persistence.store.tsdb.util.JmxMBeanExposer;
import org.solmerio.lib.commons.function.RunnableWithException;

/**
 * This class coordinates access to the blocks on disk via the segments. Blocks
 * are cached in the memory up to a certain size and special actions can be
 * provided for flushing.
 */
public class DiskBlockAccessLayer implements IBlockAccessLayer, AutoCloseable {

	/** Caches blocks in memory. */
	private final BlockCache blockCache;

	/** Manager for logical segments. */
	private final LogicalSegmentManager segmentManager;
	/**
	 * Shares the I/O executor and the block cache with the write pipeline, and is closed only
	 * after the pipeline's pending writes.
	 */
	private final TsdbCleaner cleaner;

	/**
	 * Address resolution, block writes, invalidation and root block manager registration are all
	 * delegated to this pipeline.
	 */
	private final BlockWritePipeline writePipeline;

	// We have some concurrency in reading because we may be asked to read
	// multiple blocks concurrently.
	private final ExecutorService ioExecutor = Executors
			.newFixedThreadPool(4, (Runnable runnable) -> {
				Thread thread = new Thread(runnable);
				thread.setName("TSDB I/O");
				// Daemon threads, so the pool does not keep the JVM alive if close() is never
				// called.
				thread.setDaemon(true);
				return thread;
			});

	/** Service providing block compression. */
	private final IBlockCompressionLayer compressionLayer;

	/**
	 * Counters updated on every disk read, including failed ones.
	 */
	private final BlockReadingPerformanceData blockReadingPerformanceData;

	/**
	 * Creates a {@link DiskBlockAccessLayer} with the given parameter.
	 */
	public DiskBlockAccessLayer(IPhysicalSegmentStore physicalSegmentStore, int cacheSizeMB,
			IBlockCompressionLayer compressionLayer, GlobalRootBlockBarrier globalBarrier,
			RunnableWithException<StorageException> preFlushAction, PerformanceLogWriterThread performanceThread)
			throws StorageException {

		segmentManager = new LogicalSegmentManager(physicalSegmentStore);
		this.compressionLayer = compressionLayer;

		blockReadingPerformanceData = performanceThread.getBlockReadingPerformanceData();
		// Cache misses are loaded through loadBlockFromDisk, which only schedules the read and
		// returns at once. The field initializer has already created ioExecutor before this point.
		blockCache = new BlockCache(cacheSizeMB, this::loadBlockFromDisk,
				performanceThread.getBlockCachePerformanceData());
		// The cleaner needs the cache and the executor, and the segment pipeline needs the
		// cleaner, so this order is fixed.
		cleaner = new TsdbCleaner(segmentManager, physicalSegmentStore, ioExecutor, blockCache);

		SegmentWritePipeline segmentWritePipeline = new SegmentWritePipeline(segmentManager, ioExecutor, cleaner,
				performanceThread.getSegmentWritingPerformanceData());
		writePipeline = new BlockWritePipeline(blockCache, segmentWritePipeline, compressionLayer, globalBarrier,
				preFlushAction, performanceThread.getBlockWritingPerformanceData());
	}

	/**
	 * Registers the segment manager, the cleaner and the write pipeline as managed
	 * beans at the given exposer.
	 */
	public void exposeJmxMetrics(JmxMBeanExposer exposer) throws StorageException {
		exposer.registerMBean(segmentManager);
		exposer.registerMBean(cleaner);
		exposer.registerMBean(writePipeline);
	}

	/**
	 * Reads a block from disk and places it in the target block.
	 */
	private void loadBlockFromDisk(long blockAddress, BlockCache.CachedBlock targetBlock) {
		// Artificial addresses have no data in any segment. Loading one is a programming error,
		// thrown on the caller's thread rather than reported through the block.
		if (BlockAddressUtils.isArtificialAddress(blockAddress)) {
			TsdbDebugLogger.log("Failed: Attempting to load block with artificial address from disk", blockAddress);
			throw new AssertionError("Attempting to load block with artificial address from disk: "
					+ BlockAddressUtils.toString(blockAddress));
		}

		// At most four reads run at once. The target block is completed either by the compression
		// layer or by one of the catch branches below.
		ioExecutor.submit(() -> {
			long start = System.nanoTime();
			try {
				// The on-disk length is encoded in the address itself.
				int length = BlockAddressUtils.getBlockLength(blockAddress);
				compressionLayer.decompressAndReadChunkIntoBlock(targetBlock, length,
						(slice) -> segmentManager.readBlock(blockAddress, slice));
			} catch (StorageException e) {
				targetBlock.completeWithException(e);
			} catch (Throwable t) {
				targetBlock.completeWithException(new StorageException(t));
			} finally {
				blockReadingPerformanceData.blockReads.incrementAndGet();
				blockReadingPerformanceData.blockReadNanos.addAndGet(System.nanoTime() - start);
			}
		});
	}

	@Override
	public long resolveBlockAddress(long blockAddress) {
		return writePipeline.resolveBlockAddress(blockAddress);
	}

	@Override
	public IBlockHandle accessBlock(long blockAddress) throws StorageException {
		return blockCache.accessBlock(blockAddress);
	}

	@Override
	public long writeBlock(boolean isMetaDataRootBlock, Function<ByteArraySlice, Integer> sliceWriter)
			throws StorageException {
		return writePipeline.writeBlock(isMetaDataRootBlock, sliceWriter);
	}

	@Override
	public void invalidateBlocks(Collection<Long> blockAddresses) {
		writePipeline.invalidate(blockAddresses);
	}

	@Override
	public OptionalLong recoverMetaDataRootBlockAddress() throws StorageException {
		return segmentManager.recoverMetaDataRootBlockAddress();
	}

	@Override
	public void registerRootBlockAddressManager(RootBlockAddressManager manager) {
		writePipeline.registerRootBlockAddressManager(manager);
	}

	@Override
	public void deregisterRootBlockAddressManager(RootBlockAddressManager manager) {
		writePipeline.deregisterRootBlockAddressManager(manager);
	}

	@Override
	public void registerStoreCopy(long tableId, long initialRootBlockAddress) {
		writePipeline.registerStoreCopy(tableId, initialRootBlockAddress);
	}

	@Override
	public void close() throws StorageException {
		// Each pending write is waited for up to one minute. Interrupts and timeouts are ignored so
		// that shutdown continues; the first write failure is thrown once shutdown has completed.
		List<Future<?>> allFutures = writePipeline.flushAndClose();
		StorageException writeFailure = null;
		for (Future<?> future : allFutures) {
			try {
				future.get(1, TimeUnit.MINUTES);
			} catch (ExecutionException e) {
				if (writeFailure == null) {
					writeFailure = new StorageException(e.getCause());
				}
			} catch (InterruptedException | TimeoutException e) {
				// Do nothing
			}
		}
		// The cleaner is closed after the writes because it submits work to the same executor.
		cleaner.flushAndClose();
		// Queued tasks still run after shutdown(). New submissions are rejected.
		ioExecutor.shutdown();
		try {
			ioExecutor.awaitTermination(1, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			// Do nothing
		}
		// Closed last, because executor tasks read and write through the segment manager.
		segmentManager.close();
		if (writeFailure != null) {
			throw writeFailure;
		}
	}

	/**
	 * Returns the executor that performs the I/O operations.
	 */
	public ExecutorService getIoExecutor() {
		// This is the same executor that close() shuts down.
		return ioExecutor;
	}
}
