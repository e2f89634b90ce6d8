package org.solmerio.engine.persistence.store.tsdb.block.compression;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.BlockCache;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.lib.commons.function.ConsumerWithException;

/**
 * Defines the on-disk form of a block. Data written by compress can only be read by the same
 * implementation's decompressAndReadChunkIntoBlock, which must complete the target block.
 */
public interface IBlockCompressionLayer {

	/** Returns a compressed variant of the given input block. */
	ByteArraySlice compress(ByteArraySlice input) throws StorageException;

	/**
	 * Reads the given chunk from disk and decompresses it.
	 *
	 * @param lengthOnDisk
	 *            the length of the block on disk. This is required to read the
	 *            correct amount.
	 * @param diskReader
	 *            A function that does the reading.
	 * @param targetBlock
	 *            the target block.
	 */
	void decompressAndReadChunkIntoBlock(BlockCache.CachedBlock targetBlock, int lengthOnDisk,
			ConsumerWithException<ByteArraySlice, StorageException> diskReader) throws StorageException;

}
