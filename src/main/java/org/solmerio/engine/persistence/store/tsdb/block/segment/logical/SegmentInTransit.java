package org.solmerio.engine.persistence.store.tsdb.block.segment.logical;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.IBlockHandle;
import org.solmerio.engine.persistence.store.tsdb.block.debug.TsdbJfrUtils;
import org.solmerio.engine.persistence.store.tsdb.block.util.BlockAddressUtils;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.block.write.FreeSpaceManager;

/**
 * Represents a single segment that is created by writing blocks. This is
 * automatically consistent until it is written to disk.
 *
 */
public class SegmentInTransit {

	/** Logical segment ID. */
	private int logicalSegmentId;

	/**
	 * Segment buffer. Will be reused across
	 * {@link #init(LogicalSegment, LogicalSegmentManager, Set)} calls.
	 */
	private final ByteArraySlice buffer = new ByteArraySlice(
			new byte[16777216]);

	/** Blocks that can be released from cache after writing to disk. */
	private final Set<IBlockHandle> cacheBlocksToRelease = new HashSet<>();

	/** Manages the free space in this segment. */
	private final FreeSpaceManager freeSpaceManager = new FreeSpaceManager();

	/** The offset in the buffer where the next physical address will be written. */
	private int currentAddressSpaceOffset;
	/** The offset in the buffer to the address space end */
	private int endOfAddressSpaceOffset;

	/** Initializes this for the provided segment. */
	public void init(LogicalSegment segment, LogicalSegmentManager segmentManager, Set<Long> invalidated5ByteAddresses)
			throws StorageException {
		// The buffer is reused, so the blocks to release and the free-space bookkeeping left from
		// the previous segment must be dropped before anything is loaded.
		clear();

		logicalSegmentId = segment.getLogicalSegmentId();
		long segmentVersion = segmentManager.getAndIncrementSegmentVersion();

		// With no blocks there is nothing to preserve, so nothing is read. Stale bytes in the data
		// region stay, but the whole region is marked free and the address area is rewritten
		// below.
		if (segment.getBlockCount() > 0) {
			if (segment.getPhysicalSegmentId().isEmpty()) {
				throw new StorageException(
						"Loading new segment from logical segment with blocks but no physical representation.");
			}
			segmentManager.readSegment(segment.getPhysicalSegmentId().getAsLong(), buffer);
		}

		// Header layout: the logical ID (4 bytes) at 0, then the version (8 bytes) at 4. The two
		// address areas start at 12.
		buffer.setInt(0, segment.getLogicalSegmentId());
		buffer.setLong(4, segmentVersion);

		// The root address read from disk is reset. A writer sets it again through
		// storeMetaDataRootBlockAddress.
		storeMetaDataRootBlockAddress(0);

		// The footer repeats the ID and version in the last 12 bytes. The root block address sits
		// in the 8 bytes before them, at 16777196.
		buffer.setInt(16777204, segment.getLogicalSegmentId());
		buffer.setLong(16777208, segmentVersion);

		// The data region lies between the two address areas and the footer. It starts at 12 + 2 *
		// 81920 = 163852, and its length is 16777216 - 163852 - 20 = 16613344 bytes. It must be
		// added as free before initializeAddressArea marks the preserved blocks as used.
		freeSpaceManager.addFreeSpace(163852,
				buffer.getLength() - 163852
						- 20);
		initializeAddressArea(segment, invalidated5ByteAddresses);
	}

	/**
	 * Initializes the the address area in the segment buffer that is loaded via
	 * {@link #init(LogicalSegment, LogicalSegmentManager, Set)}. The address
	 * area version is incremented and set both for the start and the end of the
	 * address area. If the segment held addresses previously then those are
	 * copied into the address area whenever they are not contained in the
	 * invalidated addresses. All remaining slots are initialized with 0.
	 */
	private void initializeAddressArea(LogicalSegment segment, Set<Long> invalidated5ByteAddresses) {
		/** Also includes the offset because it indicates where the version number is stored */
		int addressAreaOffset = 12;
		// Each area is 81920 bytes, which is 16384 five-byte slots. The new addresses go into the
		// area not used so far, so the old entries can be read while the new ones are written.
		int otherAddressAreaOffset = 12;
		if (segment.isFirstAddressAreaUsed()) {
			// First address area is used. We need to fill the second address area.
			addressAreaOffset += 81920;
		} else {
			otherAddressAreaOffset += 81920;
		}

		// Keep the version number for the other address area to 0 for
		// consistency.
		setAddressAreaVersion(buffer, addressAreaOffset, segment.getAddressAreaVersion() + 1);
		// Only the active area carries a nonzero version.
		setAddressAreaVersion(buffer, otherAddressAreaOffset, 0);

		/** Entry zero is reserved for address area version, so we need to skip it */
		currentAddressSpaceOffset = addressAreaOffset + 5;
		endOfAddressSpaceOffset = addressAreaOffset + 81920
				- 5;

		if (segment.getBlockCount() > 0) {
			int existingAddressAreaOffset = 12;
			// This is the area currently in use, the opposite of the one being filled.
			if (!segment.isFirstAddressAreaUsed()) {
				existingAddressAreaOffset += 81920;
			}
			logSegmentInitialization(invalidated5ByteAddresses, existingAddressAreaOffset, segment);

			// Slots 1 to 16382 lie between the leading version slot (0) and the trailing one
			// (16383).
			for (int i = 1; i < 16383; i++) {
				long address = buffer.get5ByteLong(existingAddressAreaOffset + i * 5);
				// A zero slot is empty. An invalidated address is dropped, and its space stays
				// free for new blocks.
				if (address == 0 || invalidated5ByteAddresses.contains(address)) {
					continue;
				}
				buffer.set5ByteLong(currentAddressSpaceOffset, address);
				currentAddressSpaceOffset += 5;
				// This keeps allocate from placing new blocks over the preserved ones.
				freeSpaceManager.markUsedSpace(BlockAddressUtils.getSegmentOffset(address),
						BlockAddressUtils.getBlockLength(address));
			}
		}

		// Clears the leftover slots up to, but not including, the trailing version slot, so old
		// entries cannot survive as addresses.
		for (int i = currentAddressSpaceOffset; i < endOfAddressSpaceOffset; i++) {
			buffer.setByte(i, 0);
		}
	}

	/**
	 * logs the segment initialization as a {@link TsdbJfrUtils.SegmentInitializationEvent} event
	 * 
	 * @param invalidated5ByteAddresses
	 * @param existingAddressAreaOffset
	 *            the offset in the buffer where the to be reused addresses are
	 *            stored
	 */
	private void logSegmentInitialization(Set<Long> invalidated5ByteAddresses, int existingAddressAreaOffset,
			LogicalSegment segment) {
		TsdbJfrUtils.SegmentInitializationEvent event = new TsdbJfrUtils.SegmentInitializationEvent();
		if (!event.isEnabled()) {
			return;
		}
		event.begin();
		event.segmentId = logicalSegmentId;
		// Only called when the block count is positive, and init has already thrown if the
		// physical ID is missing.
		event.physicalSourceSegmentId = segment.getPhysicalSegmentId().orElseThrow();
		event.newAddressAreaVersion = segment.getAddressAreaVersion() + 1;
		List<Long> preservedAddresses = new ArrayList<>();
		List<Long> discardedAddresses = new ArrayList<>();
		for (int i = 1; i < 16383; i++) {
			long address = buffer.get5ByteLong(existingAddressAreaOffset + i * 5);
			if (address == 0) {
				continue;
			}

			if (invalidated5ByteAddresses.contains(address)) {
				discardedAddresses.add(address);
			} else {
				preservedAddresses.add(address);
			}

		}
		event.preservedAddresses = TsdbJfrUtils.dump5ByteAddressesAsString(preservedAddresses, logicalSegmentId);
		event.discardedAddresses = TsdbJfrUtils.dump5ByteAddressesAsString(discardedAddresses, logicalSegmentId);
		event.commit();
	}

	/**
	 * Sets the address area version in the given buffer. This will set the
	 * version twice, once on the first address and once on the last address of
	 * the address area. In between then block addresses will be written.
	 */
	static void setAddressAreaVersion(ByteArraySlice buffer, int addressAreaOffset, long newAddressAreaVersion) {
		// Both ends of the area carry the same version.
		buffer.set5ByteLong(addressAreaOffset, newAddressAreaVersion);
		buffer.set5ByteLong(addressAreaOffset + 81920
				- 5, newAddressAreaVersion);
	}

	private void clear() {
		cacheBlocksToRelease.clear();
		freeSpaceManager.clear();
	}

	/** Returns true if this can hold a block of the provided length. */
	public boolean hasSpace(int length) {
		// Requires both enough free data space and a free address entry.
		return length <= freeSpaceManager.getMaxAllocatableLength() &&
				currentAddressSpaceOffset + 5 <= endOfAddressSpaceOffset;
	}

	/** Stores the provided block and returns the resulting address. */
	public long storeBlock(ByteArraySlice slice) {
		// Callers are expected to check hasSpace first. Every stored block consumes one address
		// slot.
		int start = freeSpaceManager.allocate(slice.getLength());
		ByteArraySlice.copy(slice, 0, buffer, start, slice.getLength());

		long address = BlockAddressUtils.buildOnDiskBlockAddress(logicalSegmentId, start,
				slice.getLength());
		buffer.set5ByteLong(currentAddressSpaceOffset, address);
		currentAddressSpaceOffset += 5;

		return address;
	}

	/**
	 * Marks the provided block for cache release. This happens automatically
	 * after the segment has been successfully written to disk.
	 */
	public void markBlockForCacheRelease(IBlockHandle handle) {
		cacheBlocksToRelease.add(handle);
	}

	/**
	 * Writes this object to disk and releases all cached blocks. When creating
	 * a new logical segment we need a pair of calls to
	 * {@link #init(LogicalSegment, LogicalSegmentManager, Set)} and
	 * {@link #writeSegmentAndFreeCacheBlocks(LogicalSegmentManager)}.
	 */
	public SegmentInTransit writeSegmentAndFreeCacheBlocks(LogicalSegmentManager segmentManager) throws StorageException {
		TsdbJfrUtils.SegmentWriteEvent event = logSegmentWriteEvent();
		try {
			// The event is committed even if writing throws.
			event.physicalTargetSegmentId = segmentManager.writeAndUpdateSegment(buffer);
		} finally {
			event.commit();
		}

		// Cached blocks are released only after a successful write. On failure the handles stay
		// registered.
		for (IBlockHandle handle : cacheBlocksToRelease) {
			handle.releaseBlock();
		}
		clear();

		return this;
	}

	private TsdbJfrUtils.SegmentWriteEvent logSegmentWriteEvent() {
		TsdbJfrUtils.SegmentWriteEvent event = new TsdbJfrUtils.SegmentWriteEvent();
		if (!event.isEnabled()) {
			return event;
		}
		event.begin();
		event.segmentId = logicalSegmentId;
		event.rootBlockAddress = buffer.getLong(16777196);
		List<Long> addresses = new ArrayList<>();
		// The loop starts at the active area's leading version slot: end - 81915 gives back
		// addressAreaOffset, for example 81932 when the second area is active. It covers every
		// slot except the trailing version.
		for (int addressAreaOffset = endOfAddressSpaceOffset
				- 81915; addressAreaOffset < endOfAddressSpaceOffset; addressAreaOffset += 5) {
			addresses.add(buffer.get5ByteLong(addressAreaOffset));
		}
		event.addresses = TsdbJfrUtils.dump5ByteAddressesAsString(addresses, logicalSegmentId);
		return event;
	}

	/** Sets the address of the meta data root block in the segment footer. */
	public void storeMetaDataRootBlockAddress(long metaDataRootBlockAddress) {
		buffer.setLong(16777196, metaDataRootBlockAddress);
	}
}
