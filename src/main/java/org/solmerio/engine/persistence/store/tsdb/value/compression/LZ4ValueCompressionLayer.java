/*
 * Compresses value blocks with LZ4 into a framed slice: the first four bytes hold the uncompressed
 * length and the rest is the LZ4 output, and decompression reverses that framing. Compression
 * writes into a per-thread scratch buffer when it is large enough, or otherwise into a new array.
 * It records time, block count and byte totals in the shared performance data; decompression
 * records only its time.
 */
package org.solmerio.engine.persistence.store.tsdb.value.compression;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.perf.CompressionPerformanceData;
import org.solmerio.lib.commons.filesystem.ByteUnit;

/**
 * Compression layer that uses LZ4 to compress the value block.
 */
public class LZ4ValueCompressionLayer implements IValueCompressionLayer {

    /**
     * Shared by every instance; the compressor and decompressor below are derived from it once.
     */
    private static final LZ4Factory FACTORY = LZ4Factory.fastestJavaInstance();

    private static final LZ4Compressor COMPRESSOR = FACTORY.fastCompressor();

    private static final LZ4FastDecompressor DECOMPRESSOR = FACTORY.fastDecompressor();

    private final CompressionPerformanceData performanceData;

    /**
     * Per-thread reusable compression buffer of one mebibyte. If a block needs a larger buffer, a
     * fresh array is allocated for that call only.
     */
    private final ThreadLocal<byte[]> bufferFactory = ThreadLocal
            .withInitial(() -> new byte[(int) ByteUnit.MEBIBYTES.toBytes(1)]);

    public LZ4ValueCompressionLayer(CompressionPerformanceData performanceData) {
        this.performanceData = performanceData;
    }

    @Override
    public ByteArraySlice compress(byte[] uncompressed) {
        long start = System.nanoTime();

        // maximum output + 4 byte to encode length of uncompressed block (for faster decompression)
        int maxLength = COMPRESSOR.maxCompressedLength(uncompressed.length) + 4;

        // The extra 4 bytes hold the length prefix. For example, a 1000-byte block's bound stays
        // well under the 1 MiB thread buffer, so that buffer is reused, while a block whose bound
        // exceeds it gets an array of its own.
        byte[] buffer = bufferFactory.get();

        boolean isFreshBuffer = false;
        if (buffer.length < maxLength) {
            buffer = new byte[maxLength];
            isFreshBuffer = true;
        }

        int compressedLength = COMPRESSOR
                .compress(uncompressed, 0, uncompressed.length, buffer, 4, maxLength - 4);

        // The slice covers only the prefix plus the compressed bytes, leaving out the unused tail
        // of the buffer.
        ByteArraySlice result = new ByteArraySlice(buffer, 0, 4 + compressedLength);
        result.setInt(0, uncompressed.length);

        if (!isFreshBuffer) {
            // the thread-local buffer is reused, so the result has to be copied out
            result = new ByteArraySlice(result.toNewArray());
        }

        performanceData.compressionNanos.addAndGet(System.nanoTime() - start);
        performanceData.blockCount.incrementAndGet();
        performanceData.inputBytes.addAndGet(uncompressed.length);
        performanceData.outputBytes.addAndGet(result.getLength());

        return result;
    }

    @Override
    public byte[] decompress(ByteArraySlice compressed) throws StorageException {
        long start = System.nanoTime();
        // The prefix sizes the output exactly, which the fast decompressor needs because it is
        // given the decompressed length rather than the compressed one.
        byte[] result = new byte[compressed.getInt(0)];

        int read = compressed.applyToUnderlyingArray((array, offset) -> DECOMPRESSOR
                .decompress(array, offset + 4, result, 0, result.length));

        // The decompressor returns the source bytes it consumed; any count other than the full
        // payload after the prefix marks a corrupt or wrongly framed block.
        if (read != compressed.getLength() - 4) {
            throw new StorageException("Had read length mismatch during decompression!");
        }

        performanceData.decompressionNanos.addAndGet(System.nanoTime() - start);

        return result;
    }

}
