/*
 * Divides one file into 16 MB slots, each holding one segment whose header and footer are compared
 * when the file is opened. The constructor scans every slot, keeps only unbroken segments but
 * counts all slots, so appended segments start after the last slot. Chunks are read and written at
 * absolute offsets, and each write is forced to the device before returning.
 */
package org.solmerio.engine.persistence.store.tsdb.block.file;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Implements the common block file abstraction.
 */
public class BlockFile implements AutoCloseable {

	private final FileChannel channel;

	private final List<BlockFileSegment> segments = new ArrayList<>();

	/**
	 * Number of 16 MB slots in the file, broken ones included; it gives the offset of the next
	 * appended segment.
	 */
	private long slotCount;

	public BlockFile(File blockFile) throws StorageException {
		try {
			// CREATE makes a missing file empty, so loading it finds no segments.
			channel = FileChannel.open(blockFile.toPath(),
					StandardOpenOption.READ, StandardOpenOption.WRITE,
					StandardOpenOption.CREATE);
			loadSegments();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	private void loadSegments() throws IOException {
		byte[] segmentHeader = new byte[BlockFileSegment.SEGMENT_HEADER_SIZE];
		ByteBuffer segmentHeaderBuffer = ByteBuffer.wrap(segmentHeader);
		byte[] segmentFooter = new byte[BlockFileSegment.SEGMENT_FOOTER_SIZE];
		ByteBuffer fileFooterBuffer = ByteBuffer.wrap(segmentFooter);
		// segments have a fixed size of 16 MB
		for (long offset = 0; offset < channel
				.size(); offset += 16777216L) {
			// Both buffers are reused for every slot, so their positions must be reset before each
			// positional read.
			segmentHeaderBuffer.clear();
			fileFooterBuffer.clear();
			channel.read(segmentHeaderBuffer, offset);
			channel.read(fileFooterBuffer, offset + 16777216L
					- BlockFileSegment.SEGMENT_FOOTER_SIZE);
			BlockFileSegment segment = new BlockFileSegment(this, offset,
					segmentHeader, segmentFooter);
			if (!segment.isBroken()) {
				segments.add(segment);
			}
			// Counted even for broken slots, so an appended segment never takes a broken slot's
			// space.
			slotCount++;
		}
	}

	public List<BlockFileSegment> getSegments() {
		return segments;
	}

	public void readChunk(ByteBuffer targetBuffer, long blockOffset, int length)
			throws StorageException {
		// Capping the limit makes the single read stop after length bytes; a shorter read is an
		// error.
		targetBuffer.limit(targetBuffer.position() + length);
		try {
			int read = channel.read(targetBuffer, blockOffset);
			if (read != length) {
				throw new StorageException("Failed to read full block of size "
						+ length + ". Instead got " + read + " bytes.");
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	public void writeChunk(ByteBuffer byteBuffer, long offset)
			throws StorageException {
		try {
			int written = channel.write(byteBuffer, offset);
			// Comparing with limit rather than remaining assumes the buffer position starts at
			// zero.
			if (written != byteBuffer.limit()) {
				throw new IOException("Too few bytes written. Was " + written
						+ " expected " + byteBuffer.limit());
			}
			// Forces file content, not metadata, so the chunk is on the device before returning.
			channel.force(false);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** A block file holds at most 1 GB of segments. */
	public boolean hasSpaceLeft() {
		// 1 GB / 16 MB = 64 slots. For example, 63 slots gives 64 * 16 MB = 1 GB, so the
		// check is still true.
		return ((slotCount + 1) * 16777216) <= 1073741824L;
	}

	public BlockFileSegment appendNewSegment(int logicalAddress, long version) {
		// The new segment starts right after the file's existing slots, e.g. the fourth one at 3 *
		// 16 MB.
		BlockFileSegment newSegment = new BlockFileSegment(this,
				slotCount * 16777216L,
				logicalAddress, version);
		segments.add(newSegment);
		// The segment is only recorded here; nothing reaches the file until writeChunk.
		slotCount++;
		return newSegment;
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}
}
