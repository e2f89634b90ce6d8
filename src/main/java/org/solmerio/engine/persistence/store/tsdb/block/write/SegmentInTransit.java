package org.solmerio.engine.persistence.store.tsdb.block.write;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.BlockCache;
import org.solmerio.engine.persistence.store.tsdb.block.file.BlockFileManager;
import org.solmerio.engine.persistence.store.tsdb.block.file.BlockFileSegment;
import org.solmerio.engine.persistence.store.tsdb.block.util.BlockAddressUtils;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;

/**
 * Accumulates small writes into segment buffers to be persisted as a whole.
 */
public class SegmentInTransit {

	/**
	 * Null between clear() and the next init().
	 */
	private BlockFileSegment segment;

	/** Buffer that will be the backing byte array buffer of the segment. */
	private final ByteArraySlice buffer = new ByteArraySlice(
			new byte[16777216]);

	/**
	 * Addresses of cache blocks that should be free'd when this entry is
	 * persisted.
	 */
	private final Set<Long> cacheBlocksToRelease = new HashSet<>();

	/** The free space manager for the buffer. */
	private final FreeSpaceManager freeSpaceManager = new FreeSpaceManager();

	/** Initialize this entry with a new segment. */
	public void init(BlockFileSegment segment) {
		// Resets the release set and free space left over from the previous segment. The buffer
		// bytes themselves are not zeroed.
		clear();
		this.segment = segment;
		// Writes matching header and footer copies so the segment is not treated as broken when it
		// is reloaded.
		buffer.setInt(0, segment.getLogicalAddress());
		buffer.setLong(4, segment.getVersion());
		buffer.setInt(BlockFileSegment.FOOTER_LOGICAL_ADDRESS_START,
				segment.getLogicalAddress());
		buffer.setLong(BlockFileSegment.FOOTER_VERSION_START,
				segment.getVersion());
		// Free space is 16777216 - 12 - 20 = 16777184 bytes, starting at offset 12.
		freeSpaceManager.addFreeSpace(BlockFileSegment.SEGMENT_HEADER_SIZE,
				buffer.getLength() - BlockFileSegment.SEGMENT_HEADER_SIZE
						- BlockFileSegment.SEGMENT_FOOTER_SIZE);
	}

	/** Clears the segment entry */
	private void clear() {
		segment = null;
		cacheBlocksToRelease.clear();
		freeSpaceManager.clear();
	}

	/** Returns <code>true</code> if this entry can accomodate for some size. */
	public boolean hasSpace(int length) {
		// Callers should check this before writeBlockAndMarkForCacheRelease.
		return length <= freeSpaceManager.getMaxAllocatableLength();
	}

	/**
	 * Write data contained in a byte array slice to this segment and mark the
	 * corresponding cache entry for release. Returns the address of the
	 * on-disk block.
	 */
	public long writeBlockAndMarkForCacheRelease(ByteArraySlice slice) {
		int start = freeSpaceManager.allocate(slice.getLength());
		ByteArraySlice.copy(slice, 0, buffer, start, slice.getLength());
		// The address encodes the logical segment id, the offset within the segment and the
		// length.
		long address = BlockAddressUtils.buildOnDiskBlockAddress(
				segment.getLogicalAddress(), start, slice.getLength());
		cacheBlocksToRelease.add(address);
		return address;
	}

	/** Write the segment to disk and free up all related cache blocks. */
	public SegmentInTransit writeSegmentAndFreeCacheBlocks(BlockCache cache,
			BlockFileManager blockFileManager) throws StorageException {
		// The data is written and forced to disk before the segment goes live and before cache
		// blocks are released. Until then, readers still find the blocks in the cache.
		segment.getBlockFile().writeChunk(buffer.toByteBuffer(),
				segment.getActualOffset());
		blockFileManager.updateLiveSegment(segment);
		for (long address : cacheBlocksToRelease) {
			cache.release(address, false);
		}
		clear();
		return this;
	}

	/** Sets the root block address of the meta data tree block file. */
	public void storeMetaDataRootBlockAddress(long metaDataRootBlockAddress) {
		// This only reaches disk with the next writeSegmentAndFreeCacheBlocks. init() does not
		// overwrite this footer field, so the value carries over into later segments until it is
		// set again.
		buffer.setLong(BlockFileSegment.FOOTER_START,
				metaDataRootBlockAddress);
	}
}
