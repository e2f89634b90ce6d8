package org.solmerio.engine.persistence.store.tsdb.block.segment.logical;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.segment.physical.IPhysicalSegmentStore;
import org.solmerio.engine.persistence.store.tsdb.block.util.BlockAddressUtils;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Provides access to managing logical segments. This includes moving data from the writing pipeline on disk.
 */
public class LogicalSegmentManager implements AutoCloseable, LogicalSegmentManagerMBean {

   /** The logger. */
   private static final Logger LOGGER = LogManager.getLogger();
   
   /** 
    * Delay after which a superseded physical segment is returned to the segment store as a free segment.
    */
   private static final long SEGMENT_FREE_DELAY_MILLIS = TimeUnit.MINUTES.toMillis(1);
   
	/** The segment store in which we store blocks. */
	private final IPhysicalSegmentStore segmentStore;
	
   /** The list of segments. The index of the list corresponds to the logical ID of the segment. */
   private final List<LogicalSegment> segments = new ArrayList<>();

   /** The list of segments which currently can store new blocks. */
   private final List<LogicalSegment> segmentsToWriteTo = new ArrayList<>();
   
	/** The current version of any added segment (must always be larger than any previous version). */
	private final AtomicLong currentVersion = new AtomicLong(1);
	
	/** Timer used to return superseded physical segments to the segment store after a delay. */
	private final Timer timer = new Timer(true);
	
   /**
    * Order matters: gaps can only be detected after all segments are loaded, and writeable
    * segments can only be chosen once the list holds no nulls.
    */
   public LogicalSegmentManager(IPhysicalSegmentStore segmentStore) throws StorageException {
      this.segmentStore = segmentStore;
      
      loadExistingSegments();
      checkForMissingSegments();      
      checkForWriteableSegments();
   }

   /** Loads the already existing segments and determines the current segment version. */
   private void loadExistingSegments() throws StorageException {
      for (long segmentId : segmentStore.listSegmentIds()) {
         LogicalSegment logicalSegment = new LogicalSegment(segmentId, segmentStore);
         // A broken segment comes from an interrupted write, and its physical segment is returned
         // for reuse.
         if (logicalSegment.isBroken()) {
            segmentStore.returnFreeSegment(segmentId);
            continue;
         }

         // Keeps new versions above every version on disk. For example, an on-disk maximum of 41
         // makes the next version 42.
         currentVersion.set(Math.max(currentVersion.get(), logicalSegment.getVersion() + 1));
         
         // Grow segment list until we have the index of this segment
         int logicalSegmentId = logicalSegment.getLogicalSegmentId();
         // Pads with null so that the list index equals the logical ID. IDs seen out of order
         // leave temporary gaps.
         while (segments.size() <= logicalSegmentId) {
            segments.add(null);
         }
         
         // For two physical copies of one logical ID, the higher version stays and the other
         // physical segment is freed. With equal versions, the copy loaded first is kept.
         if (segments.get(logicalSegmentId) == null) {
            segments.set(logicalSegmentId, logicalSegment);
         } else if (segments.get(logicalSegmentId).getVersion() < logicalSegment.getVersion()) {
            // We have a newer version of the segment
            segmentStore.returnFreeSegment(segments.get(logicalSegmentId).getPhysicalSegmentId().getAsLong());
            segments.set(logicalSegmentId, logicalSegment);
         } else {
            // We have an older version: segment is superseded
            segmentStore.returnFreeSegment(logicalSegment.getPhysicalSegmentId().getAsLong());
         }
         
      }
   }
	
   /** 
    * Checks for missing segments in the list. Throws a {@link StorageException} if any gap is found. Assumes that the
    * list of segment has been read and initialized from disk. 
    */
   private void checkForMissingSegments() throws StorageException {
      // Logical IDs must be dense from 0, because new segments take segments.size() as their ID.
      for (int i = 0; i < segments.size(); i++) {
         if (segments.get(i) == null) {
            throw new StorageException("Corrupt storage: segment with logical ID " + i + " not found!");
         }
      }
   }
   
   /** 
    * Checks for all segment in the list whether they can still accept more blocks.
    * Assumes that the list of segment has been read and initialized from disk. 
    */
   private void checkForWriteableSegments() {
     for (LogicalSegment segment : segments) {
        if (segment.hasSpaceForWriting()) {
           segmentsToWriteTo.add(segment);
        }
     }
   }

	/** Reads the block identified by the given address to the passed target slice. */
	public void readBlock(long blockAddress, ByteArraySlice targetSlice) throws StorageException {
	   // An artificial address must never be used to read from disk.
	   if (BlockAddressUtils.isArtificialAddress(blockAddress)) {
	      throw new AssertionError("Attempting to load block with artificial address from disk: " + BlockAddressUtils.toString(blockAddress));
	   }
	   
	   int length = BlockAddressUtils.getBlockLength(blockAddress);
	   if (targetSlice.getLength() < length) {
	      throw new AssertionError("Target slice too small (" + targetSlice.getLength() + " bytes)! Expected at least " + length + " bytes!");
	   }
	   
	   // Trims the slice to the block's length so the read fills exactly the block bytes. The tail
	   // of a larger slice stays untouched.
	   if (length != targetSlice.getLength()) {
         targetSlice = targetSlice.subSlice(0, length);
      }
	   
	   int segmentId = BlockAddressUtils.getLogicalSegmentId(blockAddress);
	   int segmentOffset = BlockAddressUtils.getSegmentOffset(blockAddress);
	   
		long physicalSegmentId;
      // The address must belong to a segment already written to disk, otherwise getAsLong throws.
      // Only the lookup is locked and the read runs outside it; writeAndUpdateSegment frees a
      // replaced physical segment only after SEGMENT_FREE_DELAY_MILLIS.
      synchronized (segments) {
         physicalSegmentId = segments.get(segmentId).getPhysicalSegmentId().getAsLong();
      }
      segmentStore.read(physicalSegmentId, segmentOffset, targetSlice);
	}

	/** Reads the entire segment identified by the given physical segment ID into the given target slice. */
   void readSegment(long physicalSegmentId, ByteArraySlice targetSlice) throws StorageException {
      if (targetSlice.getLength() != 16777216) {
         throw new AssertionError("Target slice expected to be of size 16777216 but was " + targetSlice.getLength() + " bytes!");
      }
      segmentStore.read(physicalSegmentId, 0, targetSlice);
   }

   /**
    * Writes the given slice's data to a new segment. The provided slice must cover an entire segment.
    * 
    * @return the newly allocated physical segment identifier
    */
   public long writeAndUpdateSegment(ByteArraySlice newSegmentData) throws StorageException {
      long physicalId = segmentStore.allocateFreeSegment();
      // Parses the header and footer from the in-memory data, so the logical ID is known without
      // reading it back.
      LogicalSegment newSegment = new LogicalSegment(physicalId, newSegmentData);
      // Data is written before the entry is swapped in, so lookups never resolve to a physical
      // segment that is not yet written.
      segmentStore.write(physicalId, 0, newSegmentData);

      LogicalSegment oldSegment;
      // The swap and the listing for writing happen under one lock, so updateWriteableSegments cannot
      // list the new segment in between as well.
      synchronized (segmentsToWriteTo) {
         synchronized (segments) {
            oldSegment = segments.set(newSegment.getLogicalSegmentId(), newSegment);
         }
         if (newSegment.hasSpaceForWriting()) {
            segmentsToWriteTo.add(newSegment);
         }
      }

      // The old physical segment is kept for one minute, so reads that already resolved its ID can
      // finish before it is reused.
      if (oldSegment != null && oldSegment.getPhysicalSegmentId().isPresent()) {
         // Free segment after some time
         scheduleToFreeSegment(oldSegment.getPhysicalSegmentId().getAsLong());
      }

      return physicalId;
   }

   /** Schedule the given physical segment ID for freeing in the future. */
   private void scheduleToFreeSegment(long physicalSegmentId) {
      timer.schedule(new TimerTask() {
         @Override
         public void run() {
            try {
               segmentStore.returnFreeSegment(physicalSegmentId);
            } catch (StorageException e) {
               LOGGER.error("Failed to return physical segment with id " + physicalSegmentId + ": " + e.getMessage(), e);
            }
         }
      }, SEGMENT_FREE_DELAY_MILLIS);
   }
	
	@Override
	public void close() throws StorageException {
	   // Pending delayed frees are dropped. Those physical segments hold older versions and are
	   // freed by loadExistingSegments on the next start.
	   timer.cancel();
		segmentStore.close();
	}
	
	/**
	 * Returns a segment ready to be written to that is not in the cleaner. The returned segment is already marked
	 * as being part of the writing pipeline.
	 */
	public LogicalSegment getSegmentToWriteTo() {
      // Try to use one that's already written.
      synchronized (segmentsToWriteTo) {
         // Scans from the end, where the ascending sort in updateWriteableSegments places the
         // segments with the most estimated free space. Segments in the cleaner are skipped and
         // stay in the list.
         for (int i = segmentsToWriteTo.size() - 1; i >= 0; i--) {
            LogicalSegment segment = segmentsToWriteTo.get(i);
            if (!segment.isInCleaner()) {
               segmentsToWriteTo.remove(i);
               segment.markForWritingPipeline();
               return segment;
            }
         }
         
         // Create a new logical segment for this
         LogicalSegment segment;
         // Locks are always taken in the order segmentsToWriteTo, then segments, as in
         // updateWriteableSegments and getSegmentForCleaning.
         synchronized (segments) {
            // A new segment takes the next dense ID and version 0, and it has no physical ID until
            // written.
            segment = new LogicalSegment(segments.size(), 0);
            segments.add(segment);
            segment.markForWritingPipeline();
         }

         return segment;
      }
	}

	/** Tries to recover the address of the meta data root block by loading it from footer of the newest segment. */
   public OptionalLong recoverMetaDataRootBlockAddress() throws StorageException {
      synchronized (segments) {
         return recoverMetaDataRootBlockAddress(segments, segmentStore);
      }
   }
   
   /**
    * Tries to recover the address of the meta data root block by loading it from the footer of the newest non-broken segment 
    * in the given collection. If no segment has been filed with a root, {@link OptionalLong#empty()} is returned.
    */
   public static OptionalLong recoverMetaDataRootBlockAddress(Collection<LogicalSegment> segments, IPhysicalSegmentStore segmentStore) throws StorageException {
      // Null and broken entries are skipped. The newest version whose footer holds a positive root
      // address wins.
      List<LogicalSegment> relevantSegments = CollectionUtils.filter(segments, segment -> segment != null && !segment.isBroken());
      
      // Sort the segment in a descending manner (newest version first) 
      relevantSegments.sort(Comparator.comparingLong(LogicalSegment::getVersion).reversed());
      
      // The buffer is reused across segments because each read overwrites all 8 bytes.
      ByteArraySlice rootBlockBuffer = new ByteArraySlice(new byte[Long.BYTES]);
      for (LogicalSegment segment : relevantSegments) {
         segmentStore.read(segment.getPhysicalSegmentId().getAsLong(), LogicalSegment.FOOTER_START, rootBlockBuffer);
         long address = rootBlockBuffer.getLong(0);
         // A footer address of 0 or less means no root was recorded in that segment.
         if (address > 0) {
            return OptionalLong.of(address);
         }
      }
      
      return OptionalLong.empty();
   }

   /** Returns and increments the version of future segment (this must be called for every future segment). */
   public long getAndIncrementSegmentVersion() {
      return currentVersion.getAndIncrement();
   }
   
   /**
    * Notifies the segment manager about updates to the segment. Since block might have been invalidated, this might
    * open space for writing again. 
    * @param segmentsWithUpdates the set that contains the logical segment ID for each segment that had a change in the number or 
    * size of invalidated blocks. The IDs of segments already available for writing are removed from this set.
    * @param sizeReductionEstimator the function to call to obtain the current estimated count and size reduction of blocks marked as invalid
    * for a given segment. This function takes a segment ID as its argument and returns the number of invalidated blocks and their combined 
    * size in bytes.
    */
   public void updateWriteableSegments(Set<Integer> segmentsWithUpdates, Function<Integer, Pair<Integer, Integer>> sizeReductionEstimator) {
      synchronized (segmentsToWriteTo) {
         for(LogicalSegment segment : segmentsToWriteTo) {
            // remove both tests membership and drops the ID from the caller's set, so the next
            // loop sees only segments not yet listed for writing.
            if (segmentsWithUpdates.remove(segment.getLogicalSegmentId())) {
               segment.updateSizeEstimate(sizeReductionEstimator.apply(segment.getLogicalSegmentId()));
            }
         }

         // Update the remaining segments and add those that can accept blocks again.
         synchronized (segments) {
            for (int segmentId : segmentsWithUpdates) {
               LogicalSegment segment = segments.get(segmentId);
               segment.updateSizeEstimate(sizeReductionEstimator.apply(segment.getLogicalSegmentId()));
               // Segments in the writing pipeline are left out, since the pipeline already holds
               // them.
               if (!segment.isInWritingPipeline() && segment.hasSpaceForWriting()) {
                  segmentsToWriteTo.add(segment);
               }
            }
         }
         
         // Re-sort
         segmentsToWriteTo.sort(Comparator.comparing(LogicalSegment::getEstimatedFreeSpace));
      }
   }

   /** Returns an optional that contains the segment if the segment is currently not being written or cleaned. */
   public Optional<LogicalSegment> getSegmentForCleaning(int logicalSegmentId) {
      synchronized (segmentsToWriteTo) {
         synchronized (segments) {
            LogicalSegment segment = segments.get(logicalSegmentId);

            // The check and the mark happen under both locks, so one segment cannot go to the
            // cleaner and to getSegmentToWriteTo at once.
            if (segment.isInCleaner() || segment.isInWritingPipeline()) {
               return Optional.empty();
            } else {
               segment.markForCleaner();
               return Optional.of(segment);
            }
         }
      }
   }
   
   @Override
   public int getSegmentCount() {
      return segments.size();
   }

   @Override
   public int getNumberOfSegmentsForWriting() {
      return segmentsToWriteTo.size();
   }

   @Override
   public long getOverallStoredBlocksSize() {
      synchronized (segments) {
         // Includes invalidated blocks, since blockSize is only reduced by cleaning.
         return segments.stream().mapToLong(LogicalSegment::getBlockSize).sum();
      }
   }

   @Override
   public long getOverallEstimatedFreeSpace() {
      synchronized (segments) {
         return segments.stream().mapToLong(LogicalSegment::getEstimatedFreeSpace).sum();
      }
   }
}
