/*
 * Maps physical segment ids onto numbered block files, each holding up to 64 segments of 16777216
 * bytes. Id n lives in file n / 64 at slot n % 64. Returned ids wait in a priority queue and are
 * handed out again, smallest first, before new slots are appended at the end of the last file.
 * Writes are refused once the consistency check has detected corruption. Each write holds the
 * check's lock, and the check may run after the lock is released.
 */
package org.solmerio.engine.persistence.store.tsdb.block.segment.physical;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This implementation of {@link IPhysicalSegmentStore} implements the
 * segmentManager onto multiple regular disk files.
 */
public class DiskSegmentStore implements IPhysicalSegmentStore {

	private static final long SEGMENTS_PER_FILE = 64;
	public static final String BLOCK_FILE_FILE_EXTENSION = "blk";
	private final File directory;
	private final List<FileChannel> channels = new ArrayList<>();
	/**
	 * counts the segments in the last channel as it can contain only a partial
	 * number of segments
	 **/
	private int lastChannelSegmentCount = 0;
	/** Physical segment IDs that are currently unused and can be allocated. */
	private final PriorityQueue<Long> unusedSegmentIds = new PriorityQueue<>();

	private final OnDiskConsistencyCheck consistencyCheck;

	/** Creates a new disk segment manager in the provided directory. */
	public DiskSegmentStore(File directory) throws StorageException {
		this.directory = directory;
		try {
			// Opens block files 0, 1, 2 and so on, stopping at the first index that is not
			// readable. A gap in the numbering hides every file after it.
			for (int index = 0; getBlockFileName(index).canRead(); index++) {
				channels.add(openChannel(index));
			}
			if (!channels.isEmpty()) {
				try {
					// Integer division counts only whole segments, so a partly written trailing
					// segment is not listed.
					lastChannelSegmentCount = (int) (CollectionUtils.getLast(channels).size() / 16777216L);
				} catch (IOException e) {
					throw new StorageException("Could not determine channel size: " + e.getMessage(), e);
				}
			}
			consistencyCheck = new OnDiskConsistencyCheck(this);
			consistencyCheck.performConsistencyCheckIfNeeded();
		} catch (StorageException | RuntimeException e) {
			try {
				close();
			} catch (StorageException closeException) {
				e.addSuppressed(closeException);
			}
			throw e;
		}
	}

	/** Determines where in a channel a segment should be read from / written to */
	private static long determineStartPositionInChannel(long segmentId, long offset) {
		// Example: segment 130 at offset 100 lies in file 130 / 64 = 2, at position 100 + 16777216
		// * (130 % 64) = 33554532.
		return offset + 16777216L * (segmentId % SEGMENTS_PER_FILE);
	}

	/** Opens the channel for the provided index. */
	private FileChannel openChannel(int channelIndex) throws StorageException {
		File blockFile = getBlockFileName(channelIndex);
		try {
			// CREATE lets allocateFreeSegment open a file that does not yet exist.
			return FileChannel.open(blockFile.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE,
					StandardOpenOption.CREATE);
		} catch (IOException e) {
			throw new StorageException("Failed to open channel for block file " + blockFile + ": " + e.getMessage(),
					e);
		}
	}

	/**
	 * Returns the block file for the provided channel index.
	 */
	private File getBlockFileName(int index) {
		// Index 3 gives the file name 000003.blk.
		return new File(directory, String.format("%06d." + BLOCK_FILE_FILE_EXTENSION, index));
	}

	@Override
	public List<Long> listSegmentIds() {
		Set<Long> unusedIds;
		// The unused ids are copied under their own lock, which is released before the channels
		// lock is taken, so the two locks are never held together.
		synchronized (unusedSegmentIds) {
			unusedIds = new HashSet<>(unusedSegmentIds);
		}
		List<Long> result = new ArrayList<>();
		synchronized (channels) {
			for (int channelIndex = 0; channelIndex < channels.size(); channelIndex++) {
				long segmentCount = lastChannelSegmentCount;
				if (channelIndex < channels.size() - 1) {
					// all channels but the last one are full
					segmentCount = SEGMENTS_PER_FILE;
				}
				for (int segmentIndex = 0; segmentIndex < segmentCount; segmentIndex++) {
					long segmentId = ((long) channelIndex) * SEGMENTS_PER_FILE + segmentIndex;

					if (!unusedIds.contains(segmentId)) {
						result.add(segmentId);
					}
				}
			}
		}

		return result;
	}

	@Override
	public long allocateFreeSegment() throws StorageException {
		synchronized (unusedSegmentIds) {
			if (!unusedSegmentIds.isEmpty()) {
				// Reused ids come back smallest first because the queue is a PriorityQueue.
				return unusedSegmentIds.poll();
			}
		}

		long freeSegmentId;
		synchronized (channels) {
			// Example: with 2 files and a full last file, file 000002.blk is opened and id 2 * 64
			// + 0 = 128 is returned.
			if (channels.isEmpty() || lastChannelSegmentCount >= SEGMENTS_PER_FILE) {
				channels.add(openChannel(channels.size()));
				lastChannelSegmentCount = 0;
			}

			freeSegmentId = (((long) channels.size()) - 1) * SEGMENTS_PER_FILE
					+ lastChannelSegmentCount++;
		}
		return freeSegmentId;

	}

	@Override
	public void returnFreeSegment(long segmentId) {
		synchronized (unusedSegmentIds) {
			unusedSegmentIds.add(segmentId);
		}
	}

	@Override
	public ByteArraySlice read(long segmentId, long offset, ByteArraySlice targetBuffer) throws StorageException {
		targetBuffer.readFromChannel(determineChannel(segmentId), determineStartPositionInChannel(segmentId, offset));
		return targetBuffer;
	}

	@Override
	public ByteArraySlice write(long segmentId, long offset, ByteArraySlice sourceBuffer) throws StorageException {
		if (consistencyCheck.isCorruptionDetected()) {
			throw new StorageException("Detected a corrupt database and hence switched to read-only mode.");
		}

		Lock dataWriteLock = consistencyCheck.getCheckBlockingLock();
		dataWriteLock.lock();
		try {
			int bytesWritten = determineChannel(segmentId)
					.write(sourceBuffer.toByteBuffer(), determineStartPositionInChannel(segmentId, offset));
			// A positional FileChannel write may write fewer bytes than requested, so a short
			// write is turned into an error.
			if (bytesWritten < sourceBuffer.getLength()) {
				throw new StorageException(
						"Wrote only " + bytesWritten + " bytes, while requested " + sourceBuffer.getLength() +
								" bytes");
			}
		} catch (IOException e) {
			throw new StorageException("Failed to write to channel: " + e.getMessage(), e);
		} finally {
			dataWriteLock.unlock();
		}

		// Runs after the lock has been released in the finally block.
		consistencyCheck.performConsistencyCheckIfNeeded();

		return sourceBuffer;
	}

	private FileChannel determineChannel(long segmentId) {
		FileChannel channel;
		synchronized (channels) {
			// The file index is segmentId / 64. An id past the last opened file raises an
			// IndexOutOfBoundsException instead of a StorageException.
			channel = channels.get((int) (segmentId / SEGMENTS_PER_FILE));
		}
		return channel;
	}

	@Override
	public void close() throws StorageException {
		synchronized (channels) {
			StorageException failure = null;
			// Every channel is closed even if earlier ones fail. The first failure is thrown, and
			// later ones are attached to it as suppressed.
			for (FileChannel channel : channels) {
				try {
					channel.close();
				} catch (IOException e) {
					if (failure == null) {
						failure = new StorageException(e);
					} else {
						failure.addSuppressed(e);
					}
				}
			}
			channels.clear();
			if (failure != null) {
				throw failure;
			}
		}
	}
}
