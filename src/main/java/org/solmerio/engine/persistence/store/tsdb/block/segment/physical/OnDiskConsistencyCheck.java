/*
 * Runs a periodic full read of the on-disk structure to detect corruption.
 * performConsistencyCheckIfNeeded tests the elapsed time, takes the write side of a fair
 * read-write lock, tests again, runs the check and records the time. Writers that hold the read
 * lock from getCheckBlockingLock are held off while a check runs. The check loads the latest
 * logical segments, recovers the metadata root block, reads the table-to-root-block mapping and
 * walks each table's B-tree. Problems reported through the read helper set a flag that stays set
 * and abort with StorageException.
 */
package org.solmerio.engine.persistence.store.tsdb.block.segment.physical;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.segment.logical.LogicalSegment;
import org.solmerio.engine.persistence.store.tsdb.block.segment.logical.LogicalSegmentManager;
import org.solmerio.lib.commons.date.DateTimeUtils;

public class OnDiskConsistencyCheck {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The property is in seconds and defaults to -1; zero or negative disables checks, because
	 * shouldPerformCheck requires a positive value. Example: 300 becomes 300000 ms.
	 */
	private static final long CONSISTENCY_CHECK_FREQUENCY_MILLIS = Duration
			.ofSeconds(Long.getLong("com.melnevo.tsdb.consistency-check-frequency-seconds", -1))
			.toMillis();

	/**
	 * Lock used to enable blocking new writes while a consistency check is performed
	 */
	private final ReadWriteLock consistencyCheckLock = new ReentrantReadWriteLock(true);

	/**
	 * Once set, this is never reset; it is volatile so callers outside the lock see it.
	 */
	private volatile boolean corruptionDetected = false;

	/**
	 * Starts at 0, so when checks are enabled the first call runs one at once.
	 */
	private long lastConsistencyCheck;

	private final DiskSegmentStore diskSegmentStore;

	public OnDiskConsistencyCheck(DiskSegmentStore diskSegmentStore) {
		this.diskSegmentStore = diskSegmentStore;
	}

	public boolean isCorruptionDetected() {
		return corruptionDetected;
	}

	/**
	 * This lock is fair, so a check waiting for the write lock is not starved by a stream of
	 * readers.
	 */
	public Lock getCheckBlockingLock() {
		return consistencyCheckLock.readLock();
	}

	public void performConsistencyCheckIfNeeded() throws StorageException {
		if (!shouldPerformCheck()) {
			return;
		}

		Lock consistencyCheckLock = this.consistencyCheckLock.writeLock();
		consistencyCheckLock.lock();
		try {
			// Tested again after locking, because another thread may have finished a check while
			// this one waited.
			if (shouldPerformCheck()) {
				performConsistencyCheckUnguarded();
				// Only set after a check returns normally; if it throws, the next call tries
				// again.
				lastConsistencyCheck = DateTimeUtils.millisNow();
			}
		} finally {
			consistencyCheckLock.unlock();
		}
	}

	/**
	 * Takes no lock itself; callers must keep writes out on their own.
	 */
	public void performConsistencyCheckUnguarded() throws StorageException {
		LOGGER.info("Performing periodic consistency check");
		long now = DateTimeUtils.millisNow();
		try {

			// get all valid segments and construct a temporary mapping from id to segment
			Map<Integer, LogicalSegment> latestLogicalSegmentById = DiskAccessUtils
					.loadLatestLogicalSegments(diskSegmentStore);
			// database is empty
			if (latestLogicalSegmentById.isEmpty()) {
				return;
			}

			OptionalLong rootBlockAddress = LogicalSegmentManager
					.recoverMetaDataRootBlockAddress(latestLogicalSegmentById.values(), diskSegmentStore);
			// If no root block address can be recovered, nothing more is checked.
			if (rootBlockAddress.isPresent()) {
				performConsistencyCheckUnguarded(latestLogicalSegmentById, rootBlockAddress.getAsLong());
			}
		} finally {
			LOGGER.info("Periodic consistency check completed and took " + (DateTimeUtils.millisNow() - now)
					+ " milliseconds");
		}
	}

	private void performConsistencyCheckUnguarded(Map<Integer, LogicalSegment> segmentsById, long rootBlockAddress)
			throws StorageException {
		DiskAccessUtils.BlockReadHelper readHelper = new DiskAccessUtils.BlockReadHelper(segmentsById,
				diskSegmentStore, this::failConsistencyCheck);
		Map<String, Long> tableToRootBlock = DiskAccessUtils.loadTableToRootBlockMappingFromMetaData(rootBlockAddress,
				readHelper, DiskAccessUtils.IBlockNodeVisitor.EMPTY);

		// One set is shared across the traversals of all tables.
		Set<Long> seenAddresses = new HashSet<>();
		for (long tableRoot : tableToRootBlock.values()) {
			DiskAccessUtils.traverseBtree(tableRoot, 0, readHelper, seenAddresses,
					DiskAccessUtils.IBlockNodeVisitor.EMPTY);
		}
	}

	private void failConsistencyCheck(String message) throws StorageException {
		corruptionDetected = true;
		throw new StorageException("Consistency check failed: " + message);
	}

	private boolean shouldPerformCheck() {
		// Example: frequency 60000, last check 1000, now 62000 gives 61000 > 60000, so a check
		// runs.
		return CONSISTENCY_CHECK_FREQUENCY_MILLIS > 0
				&& (DateTimeUtils.millisNow() - lastConsistencyCheck) > CONSISTENCY_CHECK_FREQUENCY_MILLIS;
	}

}
