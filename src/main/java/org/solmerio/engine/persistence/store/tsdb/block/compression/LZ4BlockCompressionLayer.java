/*
 * Implements block compression with LZ4. A compressed chunk is a 2-byte header holding the
 * uncompressed length, followed by the LZ4 output. Both directions work in a per-thread scratch
 * buffer and update the shared performance counters.
 */
package org.solmerio.engine.persistence.store.tsdb.block.compression;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Exception;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.BlockCache;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.perf.CompressionPerformanceData;
import org.solmerio.lib.commons.function.ConsumerWithException;

public class LZ4BlockCompressionLayer implements IBlockCompressionLayer {

	private static final LZ4Factory FACTORY = LZ4Factory.fastestJavaInstance();
	private static final LZ4Compressor COMPRESSOR = FACTORY.fastCompressor();
	public static final LZ4FastDecompressor DECOMPRESSOR = FACTORY.fastDecompressor();

	private final CompressionPerformanceData performanceData;
	/**
	 * Each thread reuses one 8192-byte scratch array for both compress and decompress. A result
	 * from compress must therefore be consumed before the same thread calls either method again.
	 */
	private final ThreadLocal<byte[]> bufferFactory = ThreadLocal.withInitial(() -> new byte[8192]);

	public LZ4BlockCompressionLayer(CompressionPerformanceData performanceData) {
		this.performanceData = performanceData;
	}

	@Override
	public ByteArraySlice compress(ByteArraySlice inputBlock) {
		long start = System.nanoTime();

		// For example, a 4000-byte block that compresses to 1500 bytes gives a slice of length
		// 1502 whose first two bytes hold 4000.
		byte[] buffer = bufferFactory.get();
		// The first 2 bytes of the result hold the uncompressed length
		int actualLength = inputBlock.applyToUnderlyingArray((inputArray, inputOffset) -> COMPRESSOR.compress(inputArray, inputOffset, inputBlock.getLength(), buffer, 2, buffer.length - 2));
		// The returned slice wraps the thread-local buffer, not a fresh array.
		ByteArraySlice result = new ByteArraySlice(buffer, 0, 2 + actualLength);
		result.set2ByteInt(0, inputBlock.getLength());

		performanceData.compressionNanos.addAndGet(System.nanoTime() - start);
		performanceData.blockCount.incrementAndGet();
		performanceData.inputBytes.addAndGet(inputBlock.getLength());
		performanceData.outputBytes.addAndGet(result.getLength());

		return result;
	}

	@Override
	public void decompressAndReadChunkIntoBlock(BlockCache.CachedBlock targetBlock, int lengthOnDisk, ConsumerWithException<ByteArraySlice, StorageException> diskReader) throws StorageException {
		byte[] buffer = bufferFactory.get();

		// The disk reader fills the first lengthOnDisk bytes of the scratch buffer: the header
		// plus the compressed payload.
		diskReader.accept(new ByteArraySlice(buffer, 0, lengthOnDisk));

		// Timing starts after the disk read, so decompressionNanos counts only decoding.
		long start = System.nanoTime();
		int finalLength = new ByteArraySlice(buffer, 0, lengthOnDisk).get2ByteInt(0);

		int read;
		try {
			// The fast decompressor is given the expected output size, finalLength, and returns
			// how many compressed bytes it consumed from offset 2.
			read = targetBlock.getCacheSlice().applyToUnderlyingArray((array, offset) -> DECOMPRESSOR.decompress(buffer, 2, array, offset, finalLength));
		} catch (LZ4Exception e) {
			String message = "Error decompressing chunk. Target block: " + targetBlock + ", lengthOnDisk: " + lengthOnDisk;
			LOGGER.error(message);
			throw new StorageException(message, e);
		}

		// Every byte after the header must be consumed; any other count means the chunk on disk is
		// inconsistent.
		if (read != lengthOnDisk - 2) {
			throw new StorageException("Had read length mismatch during decompression!");
		}

		targetBlock.completeAndNotify(finalLength);

		performanceData.decompressionNanos.addAndGet(System.nanoTime() - start);
	}

	private static final Logger LOGGER = LogManager.getLogger();

}
