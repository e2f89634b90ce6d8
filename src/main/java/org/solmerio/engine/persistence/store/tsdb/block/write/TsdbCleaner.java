package org.solmerio.engine.persistence.store.tsdb.block.write;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.tsdb.block.BlockCache;
import org.solmerio.engine.persistence.store.tsdb.block.segment.logical.LogicalSegment;
import org.solmerio.engine.persistence.store.tsdb.block.segment.logical.LogicalSegmentManager;
import org.solmerio.engine.persistence.store.tsdb.block.segment.physical.IPhysicalSegmentStore;
import org.solmerio.engine.persistence.store.tsdb.block.util.BlockAddressUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * The cleaner offers functionality to invalidate blocks. The invalidation data is incrementally stored and then partially and aggregated written to
 * the segments in order to bring their headers to be up-to-date.
 */
public class TsdbCleaner implements TsdbCleanerMBean {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Number of invalidations until invalidation estimates are written out. */
	private static final int MIN_INVALIDATIONS_FOR_UPDATE = 1000;

	/**
	 * Timer period. Each run persists at most one segment, so about one segment per second is
	 * written out.
	 */
	private static final int PERSIST_FREQUENCY_MILLIS = 1000;

	/**
	 * Data younger than this stays in memory to collect more invalidations before its header is
	 * rewritten.
	 */
	private static final long MIN_AGE_FOR_PERSISTENCE_IN_SECONDS = 5;

	/**
	 * Adds up addresses across calls and is reset only once it reaches
	 * MIN_INVALIDATIONS_FOR_UPDATE. For example, batches of 600 and 500 trigger an update at 1100.
	 */
	private int invalidationsSinceLastUpdate = 0;

	private final Set<Integer> segmentsWithUpdates = new HashSet<>();

	/** Guarded by the synchronization on cleanerDataBySegmentId. */
	private final Map<Integer, CleanerData> cleanerDataBySegmentId = new LinkedHashMap<>();

	private final LogicalSegmentManager logicalSegmentManager;

	private final IPhysicalSegmentStore physicalSegmentStore;

	private final ExecutorService ioExecutor;

	private final BlockCache blockCache;

	/**
	 * Daemon timer, so it does not keep the JVM alive.
	 */
	private final Timer timer = new Timer("TSDB Cleaner Timer", true);

	public TsdbCleaner(LogicalSegmentManager logicalSegmentManager, IPhysicalSegmentStore physicalSegmentStore,
			ExecutorService ioExecutor, BlockCache blockCache) {
		this.logicalSegmentManager = logicalSegmentManager;
		this.physicalSegmentStore = physicalSegmentStore;
		this.ioExecutor = ioExecutor;
		this.blockCache = blockCache;

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				persistInvalidationData();
			}
		}, PERSIST_FREQUENCY_MILLIS, PERSIST_FREQUENCY_MILLIS);
	}

	/** Invalidates the blocks at the addresses indicated by the given collection. */
	public void invalidate(Collection<Long> blockAddresses) {
		Map<Integer, Set<Long>> addressesBySegmentId = new HashMap<>();
		for (long blockAddress : blockAddresses) {
			// The AssertionError is thrown before any cleaner data is changed, because grouping
			// finishes before the first update.
			if (BlockAddressUtils.isArtificialAddress(blockAddress)) {
				throw new AssertionError("May not invalidate artificial address " + blockAddress + " in the cleaner!");
			}
			addressesBySegmentId
					.computeIfAbsent(BlockAddressUtils.getLogicalSegmentId(blockAddress), x -> new HashSet<>())
					.add(blockAddress);
		}

		for (var entry : addressesBySegmentId.entrySet()) {
			int segmentId = entry.getKey();
			Set<Long> addresses = entry.getValue();
			CleanerData cleanerData;
			// ensure thread-safe setting of the invalidation data per segment, but synchronize fine-grained
			synchronized (cleanerDataBySegmentId) {
				invalidationsSinceLastUpdate += addresses.size();
				segmentsWithUpdates.add(segmentId);
				cleanerData = cleanerDataBySegmentId.computeIfAbsent(segmentId,
						x -> new CleanerData());
				// Under the map lock, so the data cannot be taken and removed for persistence
				// between the lookup and the update, which would lose these invalidations.
				cleanerData.invalidate(addresses);
			}
		}

		updateReusableSegmentsIfNeeded();
	}

	/**
	 * Returns all invalidated blocks that have not yet been removed from the disk of this segment. Clears them from memory as well. The addresses are
	 * indicated in 5-byte format, ready for usage on disk.
	 */
	public Set<Long> getAndClearInvalidated5ByteAddresses(int logicalSegmentId) {
		CleanerData cleanerData;
		synchronized (cleanerDataBySegmentId) {
			// Removing the entry means these invalidations are written with the new segment's
			// header rather than by the timer.
			cleanerData = cleanerDataBySegmentId.remove(logicalSegmentId);
		}
		if (cleanerData == null) {
			return Collections.emptySet();
		}
		Set<Long> addressesIn5ByteFormat = cleanerData.getAddressesIn5ByteFormat();
		// The cache is keyed by full disk addresses, which are rebuilt from the 5-byte form and
		// the segment id.
		blockCache.forceEvictCleanedDiskBlocks(CollectionUtils.map(addressesIn5ByteFormat,
				address -> BlockAddressUtils.complete5ByteDiskAddress(address, logicalSegmentId)));
		return addressesIn5ByteFormat;
	}

	/** If items in the update queue exceed the defined threshold, transmit these updates to the segment manager. */
	private void updateReusableSegmentsIfNeeded() {
		if (invalidationsSinceLastUpdate < MIN_INVALIDATIONS_FOR_UPDATE) {
			return;
		}

		// synchronized so that the update does not interleave with concurrent changes of the cleaner data
		synchronized (cleanerDataBySegmentId) {
			// Estimates are looked up while the map lock is held, so entries cannot be added or
			// removed during the update.
			logicalSegmentManager.updateWriteableSegments(segmentsWithUpdates,
					this::getInvalidationEstimate);

			invalidationsSinceLastUpdate = 0;
			segmentsWithUpdates.clear();
		}
	}

	/** Returns an estimate of cleaned blocks and size for the segment with the given id. */
	private Pair<Integer, Integer> getInvalidationEstimate(int logicalSegmentId) {
		// Called only from updateReusableSegmentsIfNeeded under the map lock. A segment whose data
		// was already removed reports (0, 0).
		CleanerData cleanerData = cleanerDataBySegmentId.get(logicalSegmentId);
		if (cleanerData == null) {
			return Pair.createPair(0, 0);
		}
		return cleanerData.getInvalidationEstimate();
	}

	/** Persists the invalidation data of the first segment whose data is older than 5 seconds and can be locked for cleaning. */
	private void persistInvalidationData() {
		synchronized (cleanerDataBySegmentId) {
			// abort early: invalidation data is stored in a map ordered by creation time, so we can abort once data is "fresh" enough
			// we also abort once any item is successfully persisted
			long thresholdTimestamp = System.currentTimeMillis() - (MIN_AGE_FOR_PERSISTENCE_IN_SECONDS * 1000);
			for (var entry : cleanerDataBySegmentId.entrySet()) {
				// Entries are in creation order, so every entry after this one is also too young.
				if (entry.getValue().creationTimestamp > thresholdTimestamp) {
					return;
				}

				if (attemptToPersist(entry.getKey(), entry.getValue())) {
					// Breaking right after the removal keeps the iteration from continuing over
					// the modified map, which would throw a ConcurrentModificationException.
					cleanerDataBySegmentId.remove(entry.getKey());
					break;
				}
			}
		}
	}

	/** Ends the timer and schedules persistence of all remaining cleaner data. */
	public void flushAndClose() {
		timer.cancel();
		synchronized (cleanerDataBySegmentId) {
			for (var entry : cleanerDataBySegmentId.entrySet()) {
				// Entries are not removed here, and failures are only logged.
				if (!attemptToPersist(entry.getKey(), entry.getValue())) {
					LOGGER.warn("Could not persist cleaner data for logical segment " + entry.getKey()
							+ " which might lead to non-reclaimed disk space.");
				}
			}
		}

	}

	/**
	 * Tries to lock the given segment for cleaning and submits a non-blocking task that updates the headers in the physical segment and completes the
	 * cleaning in the logical segment.
	 *
	 * @return whether the segment could be locked successfully and the task was submitted
	 */
	private boolean attemptToPersist(int logicalSegmentId, CleanerData cleanerData) {
		// An empty result means the segment could not be locked. The data stays in the map for a
		// later timer run.
		Optional<LogicalSegment> segment = logicalSegmentManager.getSegmentForCleaning(logicalSegmentId);
		if (segment.isEmpty()) {
			return false;
		}

		Set<Long> invalidatedAddressesIn5ByteFormat = cleanerData.getAddressesIn5ByteFormat();
		int segmentId = segment.get().getLogicalSegmentId();
		// Cached blocks are evicted before the asynchronous header write is submitted.
		blockCache.forceEvictCleanedDiskBlocks(CollectionUtils.map(invalidatedAddressesIn5ByteFormat,
				address -> BlockAddressUtils.complete5ByteDiskAddress(address, segmentId)));

		// the task runs asynchronously; the returned future is not used
		ioExecutor.submit(() -> {
			try {
				segment.get().writeUpdatedAddressAreaAndCompleteCleaning(invalidatedAddressesIn5ByteFormat, physicalSegmentStore);
			}
			// this is an extremely exceptional case. Nothing we can do about it, but we can avoid suppressing exceptions
			catch (Throwable t) {
				LOGGER.error("TSDB: Had unexpected error during cleaner persistence!", t);
			}
		});
		return true;
	}

	/** Tracks cleaning metadata of one segment. */
	private static class CleanerData {
		/**
		 * Used both for the minimum age check and, through map order, to pick the oldest segment
		 * first.
		 */
		private final long creationTimestamp = System.currentTimeMillis();
		private int invalidatedSize = 0;
		private final Set<Long> invalidatedAddresses = new HashSet<>();

		public synchronized void invalidate(Collection<Long> blockAddresses) {
			for (long blockAddress : blockAddresses) {
				// Invalidating the same address twice adds its length only once.
				if (invalidatedAddresses.add(blockAddress)) {
					// we only increase the size if the address was not invalidated before
					invalidatedSize += BlockAddressUtils.getBlockLength(blockAddress);
				}
			}
		}

		private synchronized Pair<Integer, Integer> getInvalidationEstimate() {
			return Pair.createPair(invalidatedAddresses.size(), invalidatedSize);
		}

		private synchronized Set<Long> getAddressesIn5ByteFormat() {
			return CollectionUtils.mapToSet(invalidatedAddresses, BlockAddressUtils::convertTo5ByteAddress);
		}
	}

	@Override
	public int getInvalidationsSinceLastUpdate() {
		return invalidationsSinceLastUpdate;
	}

	@Override
	public int getNumberOfSegmentsWithUpdates() {
		return segmentsWithUpdates.size();
	}

	@Override
	public int getNumberOfSegmentsWithInvalidatedBlocks() {
		return cleanerDataBySegmentId.size();
	}

	@Override
	public int getInvalidatedBlocksCount() {
		synchronized (cleanerDataBySegmentId) {
			return cleanerDataBySegmentId.values().stream()
					.mapToInt(data -> data.invalidatedAddresses.size()).sum();
		}
	}

	@Override
	public long getInvalidatedBlocksSize() {
		synchronized (cleanerDataBySegmentId) {
			return cleanerDataBySegmentId.values().stream().mapToLong(data -> data.invalidatedSize).sum();
		}
	}
}
