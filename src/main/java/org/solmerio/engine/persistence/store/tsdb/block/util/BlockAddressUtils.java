package org.solmerio.engine.persistence.store.tsdb.block.util;

/**
 * Utilities to work with block addresses. These addresses can either be on disk (in which case they have segment id and
 * offset and length information) or in memory (in which case they have a marker bit set and just an id and length
 * information).
 */
public class BlockAddressUtils {

	/** 46 bit mask used to get artificial ids */
	private static final long MASK_46_BITS = 0x3fffffffffffL;

	/** 16 bit mask used to get byte lengths in 65k bytes max */
	private static final long MASK_16_BITS = 0xffffL;

	/** 23 bit mask used to get logical segment ids */
	private static final long MASK_23_BITS = 0x7fffffL;

	/** 24 bit mask used to get the segment offset (16MB max) */
	private static final long MASK_24_BITS = 0xffffffL;

	/** 40 bit mask used to get the lower 5 bytes of an address (segment offset and length) */
	private static final long MASK_40_BITS = 0xffffffffffL;

	/** Marks an artificial (in-memory) address. */
	private static final long ARTIFICIAL_MARKER_BIT = 0x8000_0000_0000_0000L;

	/**
	 * Bit 62 is also the top bit of the on-disk segment id field, so this bit is meaningful only
	 * on addresses that are already known to be artificial.
	 */
	private static final long ARTIFICIAL_ROOT_BLOCK_MARKER_BIT = 0x4000_0000_0000_0000L;

	/** Mask used to extract an artificial id from an artificial address */
	public static final long ARTIFICIAL_ID_MASK = 0x3fffffffffffL;

	/**
	 * Returns <code>true</code> if the address is an artificial address.
	 */
	public static boolean isArtificialAddress(long blockAddress) {
		return (blockAddress & ARTIFICIAL_MARKER_BIT) != 0;
	}

	/** Extracts the logical segment id from a block address */
	public static int getLogicalSegmentId(long blockAddress) {
		// On-disk layout: bits 40 to 62 hold the segment id, bits 16 to 39 the offset and bits 0
		// to 15 the length. For example, buildOnDiskBlockAddress(3, 4096, 100) is
		// 0x0000030010000064.
		return (int) ((blockAddress >> 40) & MASK_23_BITS);
	}

	/** Extracts the "in segment" byte offset from a block address */
	public static int getSegmentOffset(long blockAddress) {
		return (int) ((blockAddress >> 16) & MASK_24_BITS);
	}

	/** Extracts an artificial id from an artificial block address */
	public static long getArtificialId(long blockAddress) {
		// The shift is arithmetic, so the marker bits move down to bits 46 and 47 and the sign
		// spreads above them. The 46-bit mask removes all of these.
		return (blockAddress >> 16) & MASK_46_BITS;
	}

	/** Extracts the byte length from a block address */
	public static int getBlockLength(long blockAddress) {
		return (int) (blockAddress & MASK_16_BITS);
	}

	public static long buildOnDiskBlockAddress(int logicalSegmentId, int segmentOffset, int blockLength) {
		// Masking an int with a long constant widens it to long before the shift, so shifting by
		// 40 does not wrap. Values wider than their field are cut off silently; for example,
		// length 65536 is stored as 0.
		return (logicalSegmentId & MASK_23_BITS) << 40 | (segmentOffset & MASK_24_BITS) << 16
				| (blockLength & MASK_16_BITS);
	}

	/**
	 * Creates an artificial address for an in-memory block.
	 * 
	 * @param artificialId
	 *            the id encoded into the address
	 * @param isRootBlock
	 *            indicates whether this is an artificial address for a root block (to later distinguish from all
	 *            other blocks)
	 */
	public static long buildArtificialBlockAddress(boolean isRootBlock, long artificialId, int blockLength) {
		// Artificial layout: bit 63 is the marker, bit 62 the root marker, bits 16 to 61 the id
		// and bits 0 to 15 the length.
		long address = ARTIFICIAL_MARKER_BIT | (artificialId & MASK_46_BITS) << 16 | (blockLength & MASK_16_BITS);
		if (isRootBlock) {
			address |= ARTIFICIAL_ROOT_BLOCK_MARKER_BIT;
		}
		return address;
	}

	public static boolean isArtificialRootBlockAddress(long artificialAddress) {
		return (artificialAddress & ARTIFICIAL_ROOT_BLOCK_MARKER_BIT) != 0;
	}

	/**
	 * Returns the provided block address in a form suitable for (de-)serialization: only the last 5 bytes (containing
	 * the segment offset and length)
	 */
	public static long convertTo5ByteAddress(long blockAddress) {
		// The segment id is dropped, so it has to be kept separately and passed back to
		// complete5ByteDiskAddress.
		return blockAddress & MASK_40_BITS;
	}

	/**
	 * Reverse of {@link #convertTo5ByteAddress(long)}
	 */
	public static long complete5ByteDiskAddress(long fiveByteAddress, int segmentId) {
		// The cast to long is needed: shifting an int by 40 shifts by only 8. segmentId is not
		// masked, so a value wider than 23 bits would set bit 63 and make the address look
		// artificial.
		return fiveByteAddress | ((long) segmentId << 40);
	}

	/**
	 * Builds a nicely readable string representation of the block address that includes the type of the address and its
	 * low level details.
	 */
	public static String toString(long address) {
		if (isArtificialAddress(address)) {
			char rootBlockBit = 'N';
			if (isArtificialRootBlockAddress(address)) {
				rootBlockBit = 'R';
			}
			// Produces, for example, "artificial:R:7:64" or "disk:3:4096:100".
			return "artificial:" + rootBlockBit + ":" + getArtificialId(address) + ":" + getBlockLength(address);
		}

		return "disk:" + getLogicalSegmentId(address) + ":" + getSegmentOffset(address) + ":" + getBlockLength(address);
	}
}
