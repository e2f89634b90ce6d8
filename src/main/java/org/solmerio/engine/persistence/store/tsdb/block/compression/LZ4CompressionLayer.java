package org.solmerio.engine.persistence.store.tsdb.block.compression;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.BlockCache;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.perf.CompressionPerformanceData;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** A {@link ICompressionLayer} that uses the LZ4 algorithm for (quite fast) block-wise compression. 
 * 
 * This implementation uses thread-local reusable buffers. It saves the "original" data size in the first two bytes.
 * */
public class LZ4CompressionLayer implements ICompressionLayer {

	/** The LZ4 factory using the fastest pure Java implementation */
	private final static LZ4Factory FACTORY = LZ4Factory.fastestJavaInstance();

	/** A compressor of choice */
	private final static LZ4Compressor COMPRESSOR = FACTORY.fastCompressor();

	/** A decompressor of choice */
	private final static LZ4FastDecompressor DECOMPRESSOR = FACTORY.fastDecompressor();

	/** Structure containing all the performance information related to this {@link LZ4CompressionLayer}'s actions. */
	private final CompressionPerformanceData performanceData;

	/** Thread-local compression buffers for repeated use throughout a block writer/reader's lifetime. */
	private final ThreadLocal<byte[]> bufferFactory = ThreadLocal.withInitial(() -> new byte[8192]);

	/** Creates a new LZ4CompressionLayer */
	public LZ4CompressionLayer(CompressionPerformanceData performanceData) {
		this.performanceData = performanceData;
	}

	@Override
	public ByteArraySlice compress(ByteArraySlice originalData) {
		long time = System.nanoTime();

		// The buffer is reused per thread, so the returned slice is valid only until this thread's
		// next compress or decompress call. Compressed data gets at most 8190 bytes.
		byte[] buffer = bufferFactory.get();
		// We reserve the first two bytes for the original size
		int actualOutputLength = originalData.applyToUnderlyingArray((b, off) -> 
			COMPRESSOR.compress(b, off, originalData.getLength(), buffer, 2, buffer.length - 2));

		// Example: 4000 input bytes compressed to 1500 give a 1502-byte slice whose header holds
		// 4000.
		ByteArraySlice outSlice = new ByteArraySlice(buffer, 0, actualOutputLength + 2);
		// Store the original size in the 2 reserved bytes
		outSlice.set2ByteInt(0, originalData.getLength());

		performanceData.compressionNanos.addAndGet(System.nanoTime() - time);
		performanceData.blockCount.incrementAndGet();
		performanceData.inputBytes.addAndGet(originalData.getLength());
		performanceData.outputBytes.addAndGet(outSlice.getLength());
		return outSlice;
	}

	@Override
	public void decompressAndReadChunkIntoBlock(BlockCache.CachedBlock targetBlock, int chunkLengthOnDisk,
			CollectionUtils.ConsumerWithException<ByteArraySlice, StorageException> diskReader) throws StorageException {
		// The chunk is read into the same per-thread buffer, so chunkLengthOnDisk may not exceed
		// 8192.
		byte[] compressedOnDisk = bufferFactory.get();
		ByteArraySlice diskSlice = new ByteArraySlice(compressedOnDisk, 0, chunkLengthOnDisk);

		diskReader.accept(diskSlice);

		// Timing starts after the disk read, so decompressionNanos excludes I/O.
		long time = System.nanoTime();

		int originalSize = new ByteArraySlice(compressedOnDisk, 0, chunkLengthOnDisk).get2ByteInt(0);

		// The fast decompressor writes exactly originalSize bytes and returns how many compressed
		// bytes it consumed.
		int read = targetBlock.getCacheSlice().applyToUnderlyingArray((targetArray, targetOffset) ->
			DECOMPRESSOR.decompress(compressedOnDisk, 2, targetArray, targetOffset, originalSize));
		// The consumed bytes must equal the chunk minus its header, e.g. 1500 for a 1502-byte
		// chunk. On a mismatch the block is never completed.
		if (read != chunkLengthOnDisk - 2) {
			throw new StorageException("Had read length mismatch during decompression!");
		}
		targetBlock.completeAndNotify(originalSize);

		performanceData.decompressionNanos.addAndGet(System.nanoTime() - time);
	}

}
