package org.solmerio.engine.persistence.store.tsdb.value;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.lib.commons.filesystem.ByteUnit;

/**
 * A big value file is where we store big values. This class represents a file and
 * allows reading and writing to it. Entries are never removed, but are only flagged as
 * removed and skipped when reading, when the whole file is processed.
 */
public class BigValueFile implements AutoCloseable {

	/** All zero ID as byte buffer that is used to flag a removal. */
	/* package */ static final ByteBuffer ALL_ZERO_LONG_BUFFER = ByteBuffer.wrap(new byte[8]);

	/**
	 * Maximum size of a big value file. Given that big value positions are encoded in an
	 * int, this corresponds to 2 GB.
	 */
	private static final long MAX_VALUE_FILE_LENGTH = Integer.MAX_VALUE;

	/** Offset of the value ID in the header. */
	private static final int HEADER_VALUE_ID_OFFSET = 0;

	/** Offset of the store ID in the header. */
	private static final int HEADER_STORE_ID_OFFSET = HEADER_VALUE_ID_OFFSET + Long.BYTES;

	/** Offset of the key size in the header. */
	private static final int HEADER_KEY_SIZE_OFFSET = HEADER_STORE_ID_OFFSET + Long.BYTES;

	/** Offset of the compressed value size in the header. */
	private static final int HEADER_COMPRESSED_VALUE_SIZE_OFFSET = HEADER_KEY_SIZE_OFFSET + Integer.BYTES;

	/** Size of the header within a value file. */
	public static final int HEADER_SIZE = HEADER_COMPRESSED_VALUE_SIZE_OFFSET + Integer.BYTES;

	/** ID of the file. */
	private final int id;

	/** The file of this value file. */
	private final File file;

	/** The channel of this value file, for writing and reading in it. */
	/* package */final FileChannel channel;

	/** Current length of the file. */
	private long currentLength;

	/** Number of bytes stored in the file. */
	private long storedDataSize;

	/**
	 * Creates and opens a big value file.
	 * 
	 * @param id
	 *            file ID.
	 * @throws StorageException
	 *             if the file cannot be opened for writing
	 */
	/* package */BigValueFile(int id, File file) throws StorageException {
		this.id = id;
		this.file = file;
		// New entries are appended after the existing content. For a file that does not exist yet,
		// File.length() is 0.
		currentLength = file.length();
		try {
			channel = FileChannel.open(file.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE,
					StandardOpenOption.CREATE);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** Returns the ID. */
	public int getId() {
		return id;
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws IOException {
		channel.close();
	}

	/** Deletes the file. */
	public void delete() throws StorageException {
		try {
			Files.delete(file.toPath());
		} catch (IOException e) {
			throw new StorageException(
					"Deleting big value file " + file.getAbsolutePath() + " failed: " + e.getMessage(), e);
		}
	}

	/** Reads and returns the compressed value at a given location. */
	public byte[] readValue(BigValueLocation location) throws StorageException {
		byte[] result = new byte[location.getCompressedValueLength()];
		new ByteArraySlice(result).readFromChannel(channel, location.getValueStartOffset());
		return result;
	}

	/** Reads and returns the key at a given location. */
	public byte[] readKey(BigValueLocation location) throws StorageException {
		// The key length is not stored in the location, so it is derived from the offsets. The
		// header is 24 bytes (8 value ID, 8 store ID, 4 key size, 4 value size), so data start 100
		// and value start 134 give a 10-byte key.
		byte[] result = new byte[location.getValueStartOffset() - location.getDataStartOffset() - HEADER_SIZE];
		new ByteArraySlice(result).readFromChannel(channel, location.getDataStartOffset() + HEADER_SIZE);
		return result;
	}

	/** Returns whether this file has space for a value with the given size. */
	public boolean hasSpace(int keySize, int compressedValueSize) {
		long newLength = currentLength + HEADER_SIZE + keySize + compressedValueSize;
		// Staying strictly below Integer.MAX_VALUE keeps every offset within the int fields of
		// BigValueLocation.
		return newLength < MAX_VALUE_FILE_LENGTH;
	}

	/**
	 * Returns the big value location to write a value with the given sizes and store ID
	 * to.
	 */
	public synchronized BigValueLocation getLocation(int keySize, int compressedValueSize, long storeId) {
		// The cast assumes currentLength fits in an int, which a prior hasSpace check ensures.
		// Reserving the range under the lock gives concurrent writers disjoint regions.
		int dataStartOffset = (int) currentLength;
		int valueStartOffset = dataStartOffset + HEADER_SIZE + keySize;
		currentLength = (long) valueStartOffset + compressedValueSize;
		// Counts the whole entry: a 10-byte key and a 50-byte value add 84 bytes.
		storedDataSize += (long) keySize + compressedValueSize + HEADER_SIZE;
		return new BigValueLocation(id, dataStartOffset, valueStartOffset, compressedValueSize, storeId);
	}

	/** Writes a value at the given location. */
	public void writeValue(long valueId, long storeId, ByteArraySlice key, ByteArraySlice compressedValue,
			BigValueLocation location) throws StorageException {
		byte[] header = new byte[HEADER_SIZE];
		ByteArraySlice headerSlice = new ByteArraySlice(header);
		headerSlice.setLong(HEADER_VALUE_ID_OFFSET, valueId);
		headerSlice.setLong(HEADER_STORE_ID_OFFSET, storeId);
		headerSlice.setInt(HEADER_KEY_SIZE_OFFSET, key.getLength());
		headerSlice.setInt(HEADER_COMPRESSED_VALUE_SIZE_OFFSET, compressedValue.getLength());
		try {
			// Positional writes leave the channel position unchanged, so writes to different
			// reserved locations do not disturb each other.
			channel.write(ByteBuffer.wrap(header), location.getDataStartOffset());
			channel.write(key.toByteBuffer(), location.getDataStartOffset() + header.length);
			channel.write(compressedValue.toByteBuffer(), location.getValueStartOffset());
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** Writes a removal record for the entry at the given location. */
	public void writeRemovalRecord(BigValueLocation location) throws StorageException {
		try {
			// Only the value ID is zeroed. The key and value sizes stay intact, so
			// processAllEntries can still step over the removed entry.
			channel.write(ByteBuffer.wrap(ALL_ZERO_LONG_BUFFER.array()), location.getDataStartOffset());
			// valueStart minus dataStart is the header plus the key, so this subtracts exactly
			// what getLocation added. currentLength stays unchanged, which turns the removed bytes
			// into compaction gain.
			storedDataSize -= location.getCompressedValueLength()
					+ (location.getValueStartOffset() - location.getDataStartOffset());
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Populates the given map with the IDs and locations, as well as the appropriate store
	 * ID of all values contained in this file.
	 */
	public void populate(Map<Long, BigValueLocation> idToLocation) throws StorageException {
		processAllEntries((currentPosition, valueId, storeId, keySize, compressedValueSize) -> {
			// If a value ID occurs twice, the later entry in the file replaces the earlier one in
			// the map.
			idToLocation.put(valueId, new BigValueLocation(id, (int) currentPosition,
					(int) (currentPosition + HEADER_SIZE + keySize), compressedValueSize, storeId));
			// Only live entries are counted, so storedDataSize reflects live data, excluding
			// removed entries.
			storedDataSize += (long) keySize + compressedValueSize + HEADER_SIZE;
		});
	}

	/**
	 * Processes all entries (with valid IDs) with the given entry processor. If the
	 * processor throws a storage exception, processing and this method stops
	 * immediately. This method does not update the stored data size (use
	 * {@link #populate(Map)} for this).
	 */
	/* package */ void processAllEntries(IBigValueEntryProcessor entryProcessor) throws StorageException {
		byte[] header = new byte[HEADER_SIZE];
		ByteArraySlice headerSlice = new ByteArraySlice(header);
		long currentPosition = 0;
		try {
			// The loop is bounded by the channel's actual size, not by currentLength.
			while (currentPosition < channel.size()) {
				headerSlice.readFromChannel(channel, currentPosition);
				long valueId = headerSlice.getLong(HEADER_VALUE_ID_OFFSET);
				long storeId = headerSlice.getLong(HEADER_STORE_ID_OFFSET);
				int keySize = headerSlice.getInt(HEADER_KEY_SIZE_OFFSET);
				int compressedValueSize = headerSlice.getInt(HEADER_COMPRESSED_VALUE_SIZE_OFFSET);

				// Removed entries have value ID zero and are skipped. Their sizes are still read
				// so the scan can advance past them.
				if (valueId > 0) {
					entryProcessor.processEntry(currentPosition, valueId, storeId, keySize, compressedValueSize);
				}

				// Entries are laid out back to back, so the next header starts right after this
				// entry's value.
				currentPosition += header.length + keySize + compressedValueSize;
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** Returns the current length of the file. */
	public long getCurrentLength() {
		return currentLength;
	}

	/** The accumulated data size of all stored values in the file. */
	public long getStoredDataSize() {
		return storedDataSize;
	}

	/**
	 * Whether the file should be compacted to an extent that justifies the effort. The
	 * logic for this is arbitrary, for now we use a minimum absolute gain of 20 MiB and a
	 * minimum relative gain of 20%.
	 */
	public boolean isCompactionNeeded() {
		long compactionGain = getCompactionGain();
		// Both limits must hold: 20 MiB is 20,971,520 bytes, and gain * 5 > length means the gain
		// exceeds 20% of the file. A 200 MiB file compacts at 50 MiB gain (250 > 200) but not at
		// 30 MiB (150 < 200).
		return compactionGain > ByteUnit.MEBIBYTES.toBytes(20)
				&& compactionGain * 5 > currentLength;
	}

	/** Returns the compaction gain. */
	public long getCompactionGain() {
		// This is the space occupied by removed entries, which stays in the file until compaction.
		return currentLength - storedDataSize;
	}

	/** Processor for all big value entries */
	@FunctionalInterface
	/* package */ static interface IBigValueEntryProcessor {

		/**
		 * Processes an entry. This method should throw storage exceptions if the given file
		 * is broken!
		 */
		void processEntry(long position, long valueId, long storeId, int keySize, int compressedValueSize)
				throws StorageException, IOException;
	}
}
