/*
 * Passes value blocks through unchanged: compress wraps the given array in a slice and counts it
 * as one block with equal input and output bytes, and decompress turns the slice back into a
 * standalone array.
 */
package org.solmerio.engine.persistence.store.tsdb.value.compression;

import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.perf.CompressionPerformanceData;

/**
 * Pass-through implementation that does not actually compress anything.
 */
public class NoValueCompressionLayer implements IValueCompressionLayer {

    private final CompressionPerformanceData performanceData;

    public NoValueCompressionLayer(CompressionPerformanceData performanceData) {
        this.performanceData = performanceData;
    }

    @Override
    public ByteArraySlice compress(byte[] uncompressed) {
        performanceData.blockCount.incrementAndGet();
        performanceData.inputBytes.addAndGet(uncompressed.length);
        performanceData.outputBytes.addAndGet(uncompressed.length);

        return new ByteArraySlice(uncompressed);
    }

    @Override
    public byte[] decompress(ByteArraySlice compressed) {
        // No length prefix is written here, so blocks from this layer and from the LZ4 layer
        // cannot be read by each other.
        return compressed.toNewArray();
    }

}
