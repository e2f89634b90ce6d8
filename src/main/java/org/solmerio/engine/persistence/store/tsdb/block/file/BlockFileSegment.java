package org.solmerio.engine.persistence.store.tsdb.block.file;

import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;

/**
 * Abstraction of a segment within a {@link BlockFile}.
 */
public class BlockFileSegment {

	/**
	 * Header layout: int logical address, then long version, 12 bytes in all.
	 */
	public static final int SEGMENT_HEADER_SIZE = 4 + 8;

	/**
	 * Footer layout, 20 bytes: long root block address at 0, int logical address at 8, long
	 * version at 12.
	 */
	public static final int SEGMENT_FOOTER_SIZE = 4 + 8 + 4 + 4;

	/**
	 * Relative to the segment start: 16777216 - 20 = 16777196.
	 */
	public static final int FOOTER_START = 16777216 - SEGMENT_FOOTER_SIZE;

	public static final int FOOTER_LOGICAL_ADDRESS_START = FOOTER_START + 8;

	public static final int FOOTER_VERSION_START = FOOTER_START + 12;

	private final int logicalAddress;

	private final long version;

	private final BlockFile blockFile;

	/** Offset of the segment in its block file. */
	private final long actualOffset;

	private final boolean broken;

	/**
	 * Initialize a segment from existing header and footer data.
	 * 
	 * @param header
	 *            the segment header.
	 * @param footer
	 *            the segment footer.
	 */
	public BlockFileSegment(BlockFile blockFile, long offset, byte[] header,
			byte[] footer) {
		this.blockFile = blockFile;
		actualOffset = offset;
		ByteArraySlice headerSlice = new ByteArraySlice(header);
		logicalAddress = headerSlice.getInt(0);
		version = headerSlice.getLong(4);
		ByteArraySlice footerSlice = new ByteArraySlice(footer);
		int footerLogicalAddress = footerSlice.getInt(8);
		long footerVersion = footerSlice.getLong(12);
		// Header and footer copies of address and version must match. Mismatched segments are
		// dropped by BlockFile when it loads.
		broken = footerVersion != version
				|| footerLogicalAddress != logicalAddress;
	}

	/**
	 * Used for newly appended segments, which have nothing on disk yet to check.
	 */
	public BlockFileSegment(BlockFile blockFile, long offset,
			int logicalAddress, long version) {
		this.blockFile = blockFile;
		this.actualOffset = offset;
		this.logicalAddress = logicalAddress;
		this.version = version;
		broken = false;
	}

	/**
	 * Get the logical address of the segment.
	 */
	public int getLogicalAddress() {
		return logicalAddress;
	}

	/**
	 * get the current version of the segment.
	 */
	public long getVersion() {
		return version;
	}

	/**
	 * Get the start offset of the segment inside its block file.
	 */
	public long getActualOffset() {
		return actualOffset;
	}

	/**
	 * Get the block file.
	 */
	public BlockFile getBlockFile() {
		return blockFile;
	}

	/**
	 * Returns true if this segment is broken, i.e. the logical address or
	 * version in its header and footer do not match.
	 */
	public boolean isBroken() {
		return broken;
	}

}
