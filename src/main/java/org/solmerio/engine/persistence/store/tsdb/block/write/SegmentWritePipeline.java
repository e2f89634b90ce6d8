package org.solmerio.engine.persistence.store.tsdb.block.write;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.segment.logical.LogicalSegment;
import org.solmerio.engine.persistence.store.tsdb.block.segment.logical.LogicalSegmentManager;
import org.solmerio.engine.persistence.store.tsdb.block.segment.logical.SegmentInTransit;
import org.solmerio.engine.persistence.store.tsdb.perf.SegmentWritingPerformanceData;

/**
 * Coordinates writing of new segments. This includes reusing segments for writing, setting up cleaning
 * metadata (invalidated addresses) and returning segments to the pending segments, allowing new writes.
 */
public class SegmentWritePipeline {

	private static final Logger LOGGER = LogManager.getLogger();

	final LogicalSegmentManager segmentManager;

	/**
	 * Segments free for reuse. Each of the three segments created in the constructor is either
	 * here, handed out to a caller, or behind a future in pendingWrites.
	 */
	private final Queue<SegmentInTransit> writeSegments = new LinkedList<>();

	/**
	 * Futures in submission order, so getNextWriteSegment always waits on the oldest write first.
	 */
	private final Queue<Future<SegmentInTransit>> pendingWrites = new LinkedList<>();

	private final ExecutorService ioExecutor;

	private final TsdbCleaner cleaner;

	final SegmentWritingPerformanceData segmentWritingPerformanceData;

	public SegmentWritePipeline(LogicalSegmentManager blockFileManager, ExecutorService ioExecutor,
			TsdbCleaner cleaner, SegmentWritingPerformanceData segmentWritingPerformanceData) {
		this.segmentManager = blockFileManager;
		this.ioExecutor = ioExecutor;
		this.cleaner = cleaner;
		this.segmentWritingPerformanceData = segmentWritingPerformanceData;

		// number of segments in transit that are kept for writing
		for (int i = 0; i < 3; i++) {
			writeSegments.add(new SegmentInTransit());
		}
	}

	/** Returns an empty segment that can be used for writing and awaits about-to-finish writing segments if needed. */
	public SegmentInTransit getNextWriteSegment() throws StorageException {
		// Runs only when no free segment is left, and blocks on the oldest pending write until it
		// hands its segment back.
		while (writeSegments.isEmpty()) {
			try {
				Future<SegmentInTransit> pendingWrite = pendingWrites.poll();
				// this situation can only occur if a previous write op failed with an exception,
				// i.e., exhausting available segments
				if (pendingWrite == null) {
					throw new StorageException(
							"Had exhaustion of segments in transit: write segments and pending writes are both empty. "
									+ "This is likely cause by previous errors.");
				}
				// The future has already been removed from the queue, so if get fails its segment
				// is not added back.
				writeSegments.add(pendingWrite.get());
			} catch (InterruptedException | ExecutionException e) {
				throw new StorageException(e);
			}
		}

		SegmentInTransit writeSegment = writeSegments.poll();
		// The cleaner's invalidated addresses for this target segment are taken and cleared here,
		// so they go into the header written with this segment.
		LogicalSegment segmentToWriteTo = this.segmentManager.getSegmentToWriteTo();
		writeSegment.init(segmentToWriteTo, this.segmentManager,
				cleaner.getAndClearInvalidated5ByteAddresses(segmentToWriteTo.getLogicalSegmentId()));
		return writeSegment;
	}

	/**
	 * Returns a segment to be written. The returned future should be awaited before the segment is reused.
	 * 
	 * @param addressesToBeCleanedAfterPersistence
	 *            the addresses that are cleaned as soon as the data is persisted
	 */
	public Future<?> returnSegmentForWriting(SegmentInTransit writeSegment,
			Collection<Long> addressesToBeCleanedAfterPersistence) {
		Future<SegmentInTransit> future = ioExecutor.submit(() -> {
			long start = System.nanoTime();
			try {
				SegmentInTransit segmentInTransit = writeSegment
						.writeSegmentAndFreeCacheBlocks(segmentManager);
				// Invalidation runs only after the segment write has returned, so old addresses
				// are released only once their replacement data is persisted.
				cleaner.invalidate(addressesToBeCleanedAfterPersistence);
				return segmentInTransit;
			}
			// this is an extremely exceptional case. Nothing we can do about it, but we can avoid suppressing exceptions
			catch (Throwable t) {
				LOGGER.error("TSDB: Had unexpected error during segment writing!", t);
				// The segment is not handed back on failure, so it is not reused. The error is logged
				// and the future completes exceptionally.
				throw new ExecutionException(t);
			} finally {
				// Write time is recorded on success and on failure.
				segmentWritingPerformanceData.segmentWriteNanos.addAndGet(System.nanoTime() - start);
			}
		});
		pendingWrites.add(future);
		return future;
	}
}
