package org.solmerio.engine.persistence.store.tsdb.block.file;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.util.BlockAddressUtils;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Orchestrates physical block files which contain the actual free space blocks
 * and logical record data.
 */
public class BlockFileManager implements AutoCloseable {

	/** The directory of this block file manager. */
	private final File directory;

	/** The physical block files managed by this manager. */
	private final List<BlockFile> blockFiles = new ArrayList<>();

	/**
	 * All segments managed by this manager. The list indizes are the logical
	 * segment ids contained in the segment footers. A list entry may be
	 * <code>null</code> if we have not seen the according segment in a block
	 * file so far.
	 */
	private final List<BlockFileSegment> segments = new ArrayList<>();

	/** The current relative version. */
	private long currentVersion = 1;

	public BlockFileManager(File dir) throws StorageException {
		directory = dir;
		try {
			loadExistingBlockFiles();
		} catch (StorageException | RuntimeException e) {
			try {
				close();
			} catch (StorageException closeException) {
				e.addSuppressed(closeException);
			}
			throw e;
		}
	}

	private void loadExistingBlockFiles() throws StorageException {
		int fileId = 0;
		// Files are numbered consecutively, and loading stops at the first number that cannot be
		// read.
		while (getBlockFileName(fileId).canRead()) {
			BlockFile blockFile = new BlockFile(getBlockFileName(fileId));
			blockFiles.add(blockFile);
			insertSegments(blockFile.getSegments());
			fileId++;
		}
	}

	private File getBlockFileName(int fileId) {
		// For example, fileId 3 gives "000003.blk".
		return new File(directory, String.format("%06d.blk", fileId));
	}

	/**
	 * The same logical address can occur in several segments. The highest version wins, and on
	 * equal versions the first one seen is kept. Afterwards currentVersion is above every version
	 * seen.
	 */
	private void insertSegments(List<BlockFileSegment> segmentsFromFile) {
		for (BlockFileSegment segment : segmentsFromFile) {
			int logicalAddress = segment.getLogicalAddress();
			// Pads with null so the logical address can be used as the list index.
			while (logicalAddress >= segments.size()) {
				segments.add(null);
			}
			if (segments.get(logicalAddress) == null
					|| segments.get(logicalAddress).getVersion() < segment
							.getVersion()) {
				segments.set(logicalAddress, segment);
			}
			currentVersion = Math.max(currentVersion, segment.getVersion() + 1);
		}
	}

	/**
	 * Get the segment holding the block with the specified address.
	 */
	public BlockFileSegment getSegment(long blockAddress)
			throws StorageException {
		// An id at or beyond the list size makes List.get throw IndexOutOfBoundsException instead
		// of StorageException.
		BlockFileSegment result = segments
				.get(BlockAddressUtils.getLogicalSegmentId(blockAddress));
		if (result == null) {
			throw new StorageException(
					"Did not find segment for block address "
							+ BlockAddressUtils.toString(blockAddress));
		}
		return result;
	}

	/**
	 * Update a live segment.
	 */
	public void updateLiveSegment(BlockFileSegment segment) {
		// The logical address must already be a valid index, because set does not grow the list.
		segments.set(segment.getLogicalAddress(), segment);
	}

	@Override
	public void close() throws StorageException {
		StorageException failure = null;
		for (BlockFile blockFile : blockFiles) {
			try {
				blockFile.close();
			} catch (IOException e) {
				if (failure == null) {
					failure = new StorageException(e);
				} else {
					failure.addSuppressed(e);
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Get a new segment that is ready to receive writes.
	 */
	public BlockFileSegment getSegmentToWriteTo() throws StorageException {
		BlockFile lastBlockFile = getBlockFileWithFreeSpace();
		// Uses segments.size() as the logical address, so the add below puts the segment at
		// exactly that index. Versions only increase.
		BlockFileSegment result = lastBlockFile.appendNewSegment(
				segments.size(), currentVersion++);
		segments.add(result);
		return result;
	}

	private BlockFile getBlockFileWithFreeSpace() throws StorageException {
		BlockFile lastBlockFile = CollectionUtils.getLast(blockFiles);
		// Only the last block file ever gets new segments. A new file is started when none exists
		// or the last one is full.
		if (lastBlockFile == null || !lastBlockFile.hasSpaceLeft()) {
			lastBlockFile = new BlockFile(getBlockFileName(blockFiles.size()));
			blockFiles.add(lastBlockFile);
		}
		return lastBlockFile;
	}

	/**
	 * Recover the root block address of the meta data database from the most
	 * recent version of any segment.
	 */
	public OptionalLong recoverMetaDataRootBlockAddress()
			throws StorageException {
		// Picks the highest version; on equal versions the lower logical address is kept.
		BlockFileSegment latestSegment = null;
		for (BlockFileSegment segment : segments) {
			if (segment == null) {
				continue;
			}
			if (latestSegment != null
					&& latestSegment.getVersion() >= segment.getVersion()) {
				continue;
			}
			latestSegment = segment;
		}
		if (latestSegment == null) {
			return OptionalLong.empty();
		}
		// The root address is the first 8 bytes of the latest segment's footer. A negative value
		// means no root is stored.
		byte[] rootBlockAddressBytes = new byte[8];
		latestSegment.getBlockFile().readChunk(
				ByteBuffer.wrap(rootBlockAddressBytes),
				latestSegment.getActualOffset()
						+ BlockFileSegment.FOOTER_START,
				8);
		long address = new ByteArraySlice(rootBlockAddressBytes).getLong(0);
		if (address < 0) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(address);
	}
}
