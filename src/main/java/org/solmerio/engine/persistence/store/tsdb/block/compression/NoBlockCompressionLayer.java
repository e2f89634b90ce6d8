/*
 * Stores blocks without compression, so the on-disk bytes are exactly the block bytes. Only the
 * compression counters are updated, and no timing is recorded.
 */
package org.solmerio.engine.persistence.store.tsdb.block.compression;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.BlockCache;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.perf.CompressionPerformanceData;
import org.solmerio.lib.commons.function.ConsumerWithException;

public class NoBlockCompressionLayer implements IBlockCompressionLayer {

	private final CompressionPerformanceData performanceData;

	public NoBlockCompressionLayer(CompressionPerformanceData performanceData) {
		this.performanceData = performanceData;
	}

	@Override
	public ByteArraySlice compress(ByteArraySlice input) {
		performanceData.blockCount.incrementAndGet();
		performanceData.inputBytes.addAndGet(input.getLength());
		performanceData.outputBytes.addAndGet(input.getLength());

		// The input slice is returned unchanged, so output bytes always equal input bytes.
		return input;
	}

	@Override
	public void decompressAndReadChunkIntoBlock(BlockCache.CachedBlock targetBlock, int lengthOnDisk, ConsumerWithException<ByteArraySlice, StorageException> diskReader) throws StorageException {
		// The disk reader writes directly into the cache slice, with no intermediate buffer. The
		// block's final length is then lengthOnDisk itself.
		diskReader.accept(targetBlock.getCacheSlice());
		targetBlock.completeAndNotify(lengthOnDisk);
	}

}
