package org.solmerio.engine.persistence.store.tsdb.block.compression;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.BlockCache;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** A compression layer is responsible for the compression of {@link ByteArraySlice}s before disk writes. */
public interface ICompressionLayer {

	/** Compress the data of the input slice into an appropriate {@link ByteArraySlice}, e.g. to
	 * be written to disk. The size of the output slice is arbitrary.
	 * 
	 * If performance information is collected, this method must be thread-safe, the combination of
	 * {@link #compress(ByteArraySlice)} and {@link #decompressAndReadChunkIntoBlock(BlockCache.CachedBlock, int, CollectionUtils.ConsumerWithException)}
	 * must be idempotent. */
	ByteArraySlice compress(ByteArraySlice inputBlock) throws StorageException;

	/** Reverses the {@link #compress(ByteArraySlice)} operation, i.e. gets data from the disk reader, decompresses it
	 * and writes it into the {@link BlockCache.CachedBlock#getCacheSlice()} of the target block.
	 * Notifies the target block of completion upon return.
	 * 
	 * If performance information is collected, this method must be thread-safe, the combination of
	 * {@link #compress(ByteArraySlice)} and {@link #decompressAndReadChunkIntoBlock(BlockCache.CachedBlock, int, CollectionUtils.ConsumerWithException)}
	 * must be idempotent.
	 *
	 * @param targetBlock the buffer into which the decompressed contents should be written.
	 * @param chunkLengthOnDisk the length as written (returned from a previous {@link #compress(ByteArraySlice)} operation).
	 * @param diskReader a ByteArraySlice consumer that fills the given slice with information read from the disk. Must
	 *                       provide a slice with exactly the requested length and raise an exception otherwise.
	 * */
	void decompressAndReadChunkIntoBlock(BlockCache.CachedBlock targetBlock, int chunkLengthOnDisk,
			CollectionUtils.ConsumerWithException<ByteArraySlice, StorageException> diskReader) throws StorageException;

}
