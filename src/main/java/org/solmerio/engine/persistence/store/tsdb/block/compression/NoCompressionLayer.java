package org.solmerio.engine.persistence.store.tsdb.block.compression;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.BlockCache;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.perf.CompressionPerformanceData;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** 
 * An {@link ICompressionLayer} that performs no actual compression, i.e. it simply returns the input data slice as the
 * result of the {@link #compress(ByteArraySlice)} operation and fills the target data slice during the
 * {@link #decompressAndReadChunkIntoBlock(BlockCache.CachedBlock, int, CollectionUtils.ConsumerWithException)} operation.
 * */
public class NoCompressionLayer implements ICompressionLayer {

	/** Structure containing all the performance information related to this {@link NoCompressionLayer}'s actions. */
	private final CompressionPerformanceData performanceData;

	/** Creates a new NoCompressionLayer! */
	public NoCompressionLayer(CompressionPerformanceData performanceData) {
		this.performanceData = performanceData;
	}

	@Override
	public ByteArraySlice compress(ByteArraySlice originalData) {
		performanceData.blockCount.incrementAndGet();
		performanceData.inputBytes.addAndGet(originalData.getLength());
		performanceData.outputBytes.addAndGet(originalData.getLength());
		// Returns the input slice itself, so the caller's data is what gets written. No
		// compression time is recorded.
		return originalData;
	}

	@Override
	public void decompressAndReadChunkIntoBlock(BlockCache.CachedBlock targetBlock, int chunkLengthOnDisk,
			CollectionUtils.ConsumerWithException<ByteArraySlice, StorageException> diskReader) throws StorageException {
		// The disk reader writes straight into the cache slice with no intermediate buffer.
		// chunkLengthOnDisk is taken as the stored data size, and decompression time is not
		// tracked.
		diskReader.accept(targetBlock.getCacheSlice());
		targetBlock.completeAndNotify(chunkLengthOnDisk);
	}
}
