package org.solmerio.engine.persistence.store.tsdb.value;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.node.BTree;
import org.solmerio.engine.persistence.store.tsdb.node.BTreeIterator;
import org.solmerio.engine.persistence.store.tsdb.node.RootBlockAddressManager;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * A large file for the {@link TsdbValueStore} used to store large binary values on disk referenced by entries.
 * <p>
 * The file has entries as follows:
 * <ul>
 * <li>128 bit hash of the value</li>
 * <li>4 bytes integer containing the length of the value (length = l)</li>
 * <li>l bytes of the compressed value</li>
 * </ul>
 * <p>
 * We do not have a 'relationship' to the entries above used for the B-Tree-store as this would introduce ambiguities
 * during compaction in the cases where we have multiple entries for a single key referencing the same value. Thus,
 * if we would have to move/update the value, we would no longer be able to identify which entries of the B-Tree store
 * referencing this type of value have to be updated.
 * <p>
 * Every hash has to be unique.
 */
public class TsdbValueFile implements AutoCloseable {

	/**
	 * We make sure not to allow offsets/positions larger than the integer max value as we store those into an integer
	 * field.
	 */
	private static final long MAX_VALUE_FILE_LENGTH = Integer.MAX_VALUE;

	/** The ID of this file that's used when 'linking' from B-Tree entries to this file. */
	private final int id;

	/** The on-disk file referenced by this. */
	private final File file;

	/** An open channel to the file. */
	private final FileChannel channel;

	/** The current length on disk. */
	private long currentLength;

	/** The last time we scanned this file for free space. */
	private Instant lastScanTime = Instant.MIN;

	/**
	 * The space we know can be freed/compacted as the values are not referenced anymore, <em>as of the last scan</em>.
	 * The value can be lower than the actual amount of free space available on disk as we cannot know e.g. if a value
	 * entry that's added will later on be overwritten - this is only known once inserted into the BTree-store.
	 */
	private long knownFreeSpace = 0;

	/**
	 * The additional space we expect on top of {@link #knownFreeSpace} released upon compaction. This value is needed
	 * as we cannot know when freeing entries if there was already a prior entry referencing the same value which would
	 * cause us to erroneously add the bytes from the value to this expected value when they're already part of
	 * {@link #knownFreeSpace}.
	 * <p>
	 * We do not keep track whether we're over-estimating or underestimating. Only when we do a scan do we reset this to
	 * 0 since then we visit all values and would know whether they values would be freed based on the relationship
	 * between the value files and the BTree-store.
	 */
	private long additionallyExpectedFreeSpace = 0;

	/**
	 * Creates a large file for the {@link TsdbValueStore}. The given ID <b>must</b> be unique for this file as this is
	 * what BTree-store indexes reference to access it.
	 */
	/* package */ TsdbValueFile(int id, File file) throws StorageException {
		this.id = id;
		this.file = file;
		// The in-memory length starts at the on-disk size. A file that does not exist yet counts
		// as length 0 and is created by the open below.
		currentLength = file.length();
		if (currentLength == 0) {
			// An empty file has nothing to scan, so it counts as just scanned. A non-empty file
			// keeps Instant.MIN, so isScanningNeeded reports true on the first check.
			lastScanTime = Instant.now();
		}
		try {
			channel = FileChannel
					.open(file.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** @return the ID of this file used to reference it from a {@link TsdbValueStore} B-Tree. */
	public int getId() {
		return id;
	}

	/** Closes this file. */
	@Override
	public void close() throws IOException {
		// Close is idempotent, so closeAndDelete still works after an earlier close.
		if (channel.isOpen()) {
			channel.close();
		}
	}

	/**
	 * Closes the file and deletes it from disk. This is used during compaction when the old data file is obsolete and
	 * is no longer needed.
	 */
	/* package */ void closeAndDelete() throws StorageException {
		try {
			close();
			// The file is deleted only after its channel is closed.
			Files.delete(file.toPath());
		} catch (IOException e) {
			throw new StorageException("Deleting big value file " + file.getAbsolutePath() + " failed: " + e.getMessage(),
					e);
		}
	}

	/**
	 * Reads the data described by the given entry and returns it.
	 *
	 * @return data with the size described by the given entry, as stored on disk.
	 */
	public byte[] readValue(TsdbValueEntry location) throws StorageException {
		byte[] result = new byte[location.length()];
		new ByteArraySlice(result).readFromChannel(channel, location.offset());
		return result;
	}

	/**
	 * Returns whether we have enough space for the given number of additional bytes in the file. Note that we set a
	 * fixed limit on the maximum file size to avoid problems with integer values when referencing the file from the
	 * B-Tree store.
	 */
	public boolean hasSpace(int size) {
		// The sum is computed in long, so it cannot overflow. It must stay strictly below
		// Integer.MAX_VALUE so the resulting offset fits the int field in TsdbValueEntry. For
		// example, a length of 2,147,483,000 plus 647 is rejected.
		return currentLength + size < MAX_VALUE_FILE_LENGTH;
	}

	/**
	 * Reserves space within the file for the given number of additional bytes and returns the offset of the reserved
	 * space.
	 * <p>
	 * You can only reserve space if {@link #hasSpace(int)} has returned true for this.
	 * <p>
	 * In case of failure (e.g. an IOException later on writing to the region), the space within the file will not be
	 * released, i.e. there will be a 'gap' in the file. This is only temporarily, as the file's content is not
	 * referenced anywhere unless it was successfully written as part of the new entries format.
	 * <p>
	 * It is important that the returned offset can not be shared in the B-Tree store as reference otherwise as its
	 * content is not valid at this point.
	 */
	public int reserveSpace(int requiredSize) {
		if (!hasSpace(requiredSize)) {
			throw new AssertionError(
					"Not sufficient space in value file. Should check using hasSpace() before!");
		}

		// The old length becomes the returned offset. The cast is lossless because hasSpace
		// guarantees the new end stays below Integer.MAX_VALUE. Only the counter grows here; the
		// file grows when the region is written.
		long offset = currentLength;
		currentLength += requiredSize;
		return (int) offset;
	}

	/**
	 * Writes the given entry to the file at the given position knowing that the data will fill the requested length.
	 * The hash (16 bytes) is written first, followed by the length of the compressed value and the compressed value
	 * itself.
	 */
	public void writeHashAndValue(
			long startOffset, ByteArraySlice hash, ByteArraySlice
					compressedValue)
			throws IOException {
		// The entry header is a fixed 16 + 4 bytes, and processAllEntries relies on that to find
		// the next entry.
		if (hash.getLength() != 16) {
			throw new AssertionError("Invalid hash size of " + hash.getLength() + " instead of 16");
		}
		// The caller must have reserved 20 + value length bytes; for example, a 100-byte
		// compressed value occupies 120 bytes starting at startOffset.
		channel.write(hash.toByteBuffer(), startOffset);
		channel.write(ByteBuffer.wrap(ByteArrayUtils.intToByteArray(compressedValue.getLength())), startOffset + 16);
		channel.write(compressedValue.toByteBuffer(), startOffset + 16 + 4);
	}

	/**
	 * Processes all entries. <em>Note</em>: There's no guarantee that the length returned is actually valid data as we
	 * allocate space and then fill the region afterwards.
	 */
	private void processAllEntries(IValueEntryProcessor entryProcessor) throws StorageException {
		// One 20-byte buffer holding hash and length is reused for every entry.
		ByteArraySlice hashAndLength = new ByteArraySlice(new byte[16 + 4]);
		long currentPosition = 0;
		try {
			// Iteration is bounded by the physical channel size, which can differ from
			// currentLength while reserved space is still unwritten.
			while (currentPosition < channel.size()) {
				hashAndLength.readFromChannel(channel, currentPosition);

				ByteArraySlice hash = hashAndLength.subSlice(0, 16);
				int valueLength = hashAndLength.getInt(16);

				entryProcessor.processEntry(currentPosition, hash, valueLength);

				// Move to the next entry, taking the value's length as well as the preceding hash+length into account
				currentPosition += 16 + 4 + valueLength;
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** @return the length/size of the data inside of this file. Includes all entries (used or currently unused ones). */
	public long getCurrentLength() {
		return currentLength;
	}

	/** @return the amount of free space that we discovered during the last scan. */
	public long getKnownFreeSpace() {
		return knownFreeSpace;
	}

	/**
	 * Returns the amount of free space that we might be able to free during the next compaction.
	 * This is the sum of {@link #getKnownFreeSpace()} and {@link #additionallyExpectedFreeSpace}.
	 */
	public long getPotentiallyFreeSpace() {
		return knownFreeSpace + additionallyExpectedFreeSpace;
	}

	/**
	 * Called when we removed a value from this file at runtime.
	 * Since we know the size of the entry but not if it has already been referenced or is a duplicate we simply sum the
	 * total space reported like this as otherwise we have to keep track of removals and additions which is not feasible
	 * at this time.
	 */
	public void reportPotentiallyFreeSpace(long space) {
		additionallyExpectedFreeSpace += space;
	}

	/** Checks whether a certain amount of free space is available in this file and thus a compaction is needed. */
	public boolean isCompactionNeeded() {
		// Both limits must hold: more than 20 MiB and more than a fifth of the file. A 1 GiB file
		// needs over 204.8 MiB known free, while a 50 MiB file needs over 20 MiB. Only scan
		// results count here.
		return knownFreeSpace > ByteUnit.MEBIBYTES.toBytes(20) && knownFreeSpace * 5 > currentLength;
	}

	/**
	 * Checks whether scanning for free space is needed to determine the amount of free space available in this file.
	 */
	public boolean isScanningNeeded() {
		// Files are rescanned at least every 7 days, and one that was never scanned always
		// qualifies.
		if (lastScanTime.isBefore(Instant.now().minus(Duration.ofDays(7)))) {
			return true;
		}

		// These are the same 20 MiB and one-fifth limits as compaction, applied to the unverified
		// estimate so that a scan can confirm it.
		return additionallyExpectedFreeSpace > ByteUnit.MEBIBYTES.toBytes(20) &&
				getPotentiallyFreeSpace() * 5 > currentLength;
	}

	/** Checks all entries against the given BTree-store to see how much free space we can reclaim on disk. */
	public void scanForFreeSpace(RootBlockAddressManager rootBlockAddressManager) throws StorageException {
		// The count starts from zero because the scan recomputes it from all entries.
		knownFreeSpace = 0;
		try (BTree tree = rootBlockAddressManager.createBTree(false)) {
			BTreeIterator iterator = tree.createIterator();
			processAllEntries((offset, hash, length) -> {
				boolean found = iterator.seek(hash);
				// An entry counts as free when no key starts with its hash, or when the tree's
				// entry for that hash points to another file and so no longer needs this copy.
				if (!found || !iterator.getKey().hasPrefix(hash) ||
						TsdbValueEntry.parseSlice(iterator.getValue()).fileId() != id) {
					// The freed size includes the 20-byte header, not just the value.
					knownFreeSpace += 16 + 4 + length;
				}
			});
		}
		// The scan has visited every entry, so the runtime estimate is superseded.
		additionallyExpectedFreeSpace = 0;
		// The scan time is set only after a successful pass; if the scan throws, the file stays
		// due for scanning.
		lastScanTime = Instant.now();
	}

	/**
	 * Compacts this value file by starting to copy all entries that are still needed to new value entries and then
	 * updating the BTree-store.
	 */
	public void runCompaction(
			RootBlockAddressManager rootBlockAddressManager,
			IEntryStoreFunction entryStoreFunction)
			throws StorageException {
		// Since we need to update all B-Tree entries that reference this file we first need to iterate over all entries
		// in the file and compare them with the B-Tree to see which ones are still needed.
		// We need to do this first as otherwise we could potentially get stuck trying to update while scanning through
		// the file using an iterator.
		PairList<byte[], TsdbValueEntry> hashAndEntriesToUpdate = new PairList<>();
		try (BTree tree = rootBlockAddressManager.createBTree(false)) {
			BTreeIterator iterator = tree.createIterator();
			processAllEntries((offset, hash, length) -> {
				boolean found = iterator.seek(hash);
				// Unlike the scan, entries pointing to other files are kept so every key for the
				// hash receives the same entry.
				if (found && iterator.getKey().hasPrefix(hash)) {
					TsdbValueEntry entry = TsdbValueEntry.parseSlice(iterator.getValue());
					reinsertEntry(entryStoreFunction, hashAndEntriesToUpdate, offset, entry, hash.toNewArray());
				}
			});
		}

		// Now onto actually transform all used entries
		updateEntries(rootBlockAddressManager, hashAndEntriesToUpdate);
	}

	/**
	 * Re-inserts the given entry. If it is part of this file this means creating a new entry on one of the appropriate
	 * files based on the current state of the value store and queuing up an update of the B-Tree index later on.
	 * <p>
	 * Otherwise, the entry is queued for the update unchanged.
	 */
	private void reinsertEntry(
			IEntryStoreFunction entryStoreFunction, PairList<byte[],
					TsdbValueEntry> hashAndEntriesToUpdate, long offset, TsdbValueEntry entry, byte[] hashBytes)
			throws StorageException {
		if (entry.fileId() == id) {
			// The length comes from the tree's entry. Here offset is the entry start, so the value
			// begins after the 20-byte header.
			ByteArraySlice compressedValue = new ByteArraySlice(new byte[entry.length()]);
			compressedValue.readFromChannel(channel, offset + 16 + 4);

			// The new location may be in this same file, depending on the store function.
			hashAndEntriesToUpdate
					.add(hashBytes, entryStoreFunction.insert(new ByteArraySlice(hashBytes), compressedValue));
		} else {
			// The entry references a different file, so we add the same entry again to have all B-Tree entries for
			// this hash updated consistently.
			hashAndEntriesToUpdate.add(hashBytes, entry);
		}
	}

	/**
	 * Applies the recorded updates in the given list by looking up the corresponding B-Tree entries and replacing them
	 * with the entries also in the list.
	 */
	private static void updateEntries(
			RootBlockAddressManager rootBlockAddressManager,
			PairList<byte[], TsdbValueEntry> hashAndEntriesToUpdate)
			throws StorageException {
		for (int i = 0; i < hashAndEntriesToUpdate.size(); i++) {
			// To keep the compaction duration short, we do not use one B-Tree instance for the whole compaction
			// operation. But: This could allow thread interleaved in-between rewrites, as the root block address would
			// be overwritten.
			// Thus, we synchronize on the root block address manager for each single entry update, so other threads
			// are not blocked for the whole compaction.
			synchronized (rootBlockAddressManager) {
				updateEntry(rootBlockAddressManager, hashAndEntriesToUpdate, i);
			}
		}
	}

	/** Updates the entry for the given index in the list, whose data was copied to another value file. */
	private static void updateEntry(RootBlockAddressManager rootBlockAddressManager, PairList<byte[],
			TsdbValueEntry> hashAndEntriesToUpdate, int i) throws StorageException {
		// A fresh tree per entry sees the root written by other threads since the previous update.
		try (BTree tree = rootBlockAddressManager.createBTree(false)) {
			// Find all entries for the same hash and replace them with the updated reference to the new file. We
			// could simply check if the value is setup to reference this file and only replace that one, but this
			// would add some complexity that simply seems to be not worth it and we might have to scan many values
			// anyway as long as we don't have a prefix B-Tree that stores keys only once.
			BTreeIterator iterator = tree.createIterator();
			ByteArraySlice hash = new ByteArraySlice(hashAndEntriesToUpdate.getFirst(i));
			ByteArraySlice entry = hashAndEntriesToUpdate.getSecond(i).toSlice();

			// We can keep everything ordered here so we can avoid sorting/copying data again for inserting the values.
			PairList<ByteArraySlice, ByteArraySlice> sortedKeysValues = new PairList<>();

			// Every key with this hash prefix gets the same new entry, collected in iteration
			// order. That keeps the list sorted as insertOrReplaceOrderedValues expects.
			for (boolean valid = iterator.seek(hash); valid && iterator.getKey().hasPrefix(hash); valid =
					iterator.next()) {
				sortedKeysValues.add(iterator.getKey().toSlice(), entry);
			}
			// The new root is published while the lock is still held, so another writer cannot
			// overwrite it in between.
			rootBlockAddressManager.updateRootBlockAddress(
					tree.insertOrReplaceOrderedValues(sortedKeysValues, 0, sortedKeysValues.size(),
							BTree.IKeyValueRemovalListener.EMPTY));
		}
	}

	/**
	 * A function that handles values to be inserted to the store. Used e.g. to persist entries during compaction.
	 */
	@FunctionalInterface
	/* package */ interface IEntryStoreFunction {

		/**
		 * Stores the given entry and returns the result. Depending on the compressed value's size, it can end up in the
		 * same file or only on a file having more free space later on.
		 */
		TsdbValueEntry insert(
				ByteArraySlice hash, ByteArraySlice compressedValue)
				throws StorageException;
	}

	/** An interface that processes single value entries that are stored inside a {@link TsdbValueFile}. */
	@FunctionalInterface
	/* package */ interface IValueEntryProcessor {
		/**
		 * Processes the data of a single value entry stored inside the file. The length of the value is already known,
		 * however, the value is not yet read from disk.
		 */
		void processEntry(long offset, ByteArraySlice hash, int valueLength) throws StorageException, IOException;
	}
}
