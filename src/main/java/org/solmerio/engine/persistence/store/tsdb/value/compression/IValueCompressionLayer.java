package org.solmerio.engine.persistence.store.tsdb.value.compression;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;

/**
 * Interface for value compression layers. These layers transform blocks of values (as byte arrays)
 * into an optimized representation. In this implementation these layers solely operate on value blocks
 * (i.e. no metadata is returned or used by the compression).
 */
public interface IValueCompressionLayer {

    /**
     * A block from compress can only be read back by decompress of the same layer, since each
     * layer stores its own layout.
     */
    public ByteArraySlice compress(byte[] uncompressed) throws StorageException;

    public byte[] decompress(ByteArraySlice compressed) throws StorageException;

}
