package org.solmerio.engine.persistence.store.tsdb.block.segment.logical;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.debug.TsdbJfrUtils;
import org.solmerio.engine.persistence.store.tsdb.block.segment.physical.IPhysicalSegmentStore;
import org.solmerio.engine.persistence.store.tsdb.block.util.BlockAddressUtils;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * A logical segment represents one segment's worth of stored blocks and is mapped to one physical segment via a physical ID.
 * The physical ID indicates where to find the segment's stored data on the storage medium and is only known if
 * the <i>logical</i> segment was read from disk.
 */
public class LogicalSegment {
   
   /** Size of the segment header. */
   static final int SEGMENT_HEADER_SIZE = Integer.BYTES + // segment id
         Long.BYTES; // segment version
   
   /** The number of entries in one address area. */
   static final int ADDRESS_AREA_ENTRIES = 1 << 14;
   
   /**
    * Byte size of a single address area: <i>ADDRESS_AREA_ENTRIES</i> 5-byte entries, the first and last of which
    * hold the address area version.
    */
   static final int ADDRESS_AREA_SIZE = ADDRESS_AREA_ENTRIES * 5;
   
   /** Size of the overall header. */
   static final int OVERALL_HEADER_SIZE = SEGMENT_HEADER_SIZE + // standard segment header
         ADDRESS_AREA_SIZE // first address area
         + ADDRESS_AREA_SIZE; // second address area
   
   /** The size of the segment footer. */
   static final int SEGMENT_FOOTER_SIZE = Long.BYTES + // root metadata address 
         Integer.BYTES + // logical segment Id
         Long.BYTES; // segment version
   
   /** The start of the segment footer, which begins with the address of the root metadata block. */
   public static final int FOOTER_START = 16777216 - SEGMENT_FOOTER_SIZE;
   
   /** The position at which the logical segment ID starts in the footer. */
   static final int FOOTER_LOGICAL_ADDRESS_START = FOOTER_START + Long.BYTES;
   
   /** The position at which the segment version starts in the footer. */
   static final int FOOTER_VERSION_START = FOOTER_START + Long.BYTES + Integer.BYTES;

   /** The position at which the segment version starts in the header. */
   private static final int SEGMENT_VERSION_OFFSET = Integer.BYTES;

   /** A value of -1 indicates that the segment has not been written to a physical segment on disk yet. */
   private static final long INVALID_PHYSICAL_SEGMENT_ID = -1;
   
	/** The logical ID of this segment. */
	private final int logicalSegmentId;

	/**
	 * The version of this segment's contents (this is guaranteed to be unique for a segment's header/footer and blocks
	 * but there might be two copies of logical segments with different versions simultaneously, the one with the larger
	 * version then superseding the other; in such a case, when reading from disk, the one with the larger segment version
	 * is used).
	 */
	private final long version;

	/** The physical ID of the underlying segment or {@link LogicalSegment#INVALID_PHYSICAL_SEGMENT_ID} if not available. */
	private final long physicalSegmentId;

	/**
	 * Whether this segment is broken (certain fields are invalid due to an interrupted write).
	 */
	private final boolean broken;


	/** The newest address area version of this segment. */
	private long addressAreaVersion;
	
	/** Whether we point to the first address area on disk or the second address area on disk. */
	private boolean firstAddressAreaUsed;


   /** The total number of blocks stored in this segment. */
	private int blockCount;
	
   /** The total number of bytes stored in the blocks in this segment. */
	private int blockSize;


   /** The number of block that have been marked as invalid since the segment was loaded or last cleaned. */
	private int invalidatedBlocks;
	
   /** 
    * The total number of bytes stored in the blocks marked as invalid since the segment was loaded 
    * or last cleaned. This number can, at most, be equal to {@link LogicalSegment#blockSize}.
    */
	private int invalidatedBlockSize;
	

   /** This flag currently is <code>true</code> if this segment is currently in the writing pipeline or <code>false</code> otherwise. */
	private boolean inWritingPipeline = false;
	
   /** This flag currently is <code>true</code> if this segment is currently in the cleaner or <code>false</code> otherwise. */
	private volatile boolean inCleaner = false;
	

	/** Creates a logical segment from the given underlying physical segment ID by reading it from the physical segment store. */
	public LogicalSegment(long physicalSegmentId, IPhysicalSegmentStore segmentStore) throws StorageException {
      // Reads only the header with both address areas (12 + 2 * 81920 = 163852 bytes) and the
      // 20-byte footer, not the whole segment.
      this(physicalSegmentId, segmentStore.read(physicalSegmentId, 0, new ByteArraySlice(new byte[OVERALL_HEADER_SIZE])),
            segmentStore.read(physicalSegmentId, FOOTER_START, new ByteArraySlice(new byte[SEGMENT_FOOTER_SIZE])));
	}
   
   /** Creates a logical segment from the given underlying physical segment ID by extracting it from the passed entire segment data. */
   LogicalSegment(long physicalSegmentId, ByteArraySlice segmentData) {
      this(physicalSegmentId, segmentData.subSlice(0, OVERALL_HEADER_SIZE), segmentData.subSlice(FOOTER_START, SEGMENT_FOOTER_SIZE));
   }
   
   /**
    * The header and the footer both carry the logical ID and the version. If they disagree, the
    * segment write was interrupted, and the segment is flagged broken with no address area or
    * block counts set.
    */
   private LogicalSegment(long physicalSegmentId, ByteArraySlice headerSlice, ByteArraySlice footerSlice) {
      this.physicalSegmentId = physicalSegmentId;
      this.logicalSegmentId = headerSlice.getInt(0);
      this.version = headerSlice.getLong(SEGMENT_VERSION_OFFSET);
      ByteArraySlice firstAddressAreaSlice = headerSlice.subSlice(SEGMENT_HEADER_SIZE, ADDRESS_AREA_SIZE);
      ByteArraySlice secondAddressAreaSlice = headerSlice.subSlice(SEGMENT_HEADER_SIZE + ADDRESS_AREA_SIZE, ADDRESS_AREA_SIZE);
      long firstAddressAreaVersion = extractAddressAreaVersion(firstAddressAreaSlice);
      long secondAddressAreaVersion = extractAddressAreaVersion(secondAddressAreaSlice);
      
      // 8 and 12 are the footer-relative positions of the logical ID and the version, after the
      // 8-byte root metadata address.
      int footerLogicalAddress = footerSlice.getInt(8);
      long footerVersion = footerSlice.getLong(12);
      
      // A segment is usable only if the footer matches the header and at least one address area
      // has a positive version whose first and last entries agree.
      if (footerVersion != version || 
            footerLogicalAddress != logicalSegmentId || 
            firstAddressAreaVersion <= 0 && secondAddressAreaVersion <= 0) {
         broken = true;
         return;
      }

      broken = false;
      // The area with the higher version wins. On a tie, or when the first area reads as 0, the
      // second area is used.
      if (firstAddressAreaVersion > secondAddressAreaVersion) {
         firstAddressAreaUsed = true;
         addressAreaVersion = firstAddressAreaVersion;
         extractAndInitializeBlockCount(firstAddressAreaSlice);
      } else {
         firstAddressAreaUsed = false;
         addressAreaVersion = secondAddressAreaVersion;
         extractAndInitializeBlockCount(secondAddressAreaSlice);
      }
   }

   /** 
    * Helper method that extracts the address area version of the given address area. If the versions at the start
    * and the end of the address area are not equal, 0 is returned.
    */
   private static long extractAddressAreaVersion(ByteArraySlice addressAreaSlice) {
      // The version sits in both the first and the last 5-byte entry. An area written at one end
      // but not the other reads as version 0, so it is never preferred over a complete one.
      long frontVersion = addressAreaSlice.get5ByteLong(0);
      long endVersion = addressAreaSlice.get5ByteLong(ADDRESS_AREA_SIZE - 5);
      if (frontVersion != endVersion) {
         return 0;
      } else {
         return frontVersion;
      }
   }

   /** Extracts the current block count and current block size from the passed address area and adds them to those fields. */
   private void extractAndInitializeBlockCount(ByteArraySlice addressAreaSlice) {
      // Entries 0 and ADDRESS_AREA_ENTRIES - 1 hold the version, so only the 16382 slots between
      // them are block addresses. A zero slot is empty.
      for (int i = 1; i < ADDRESS_AREA_ENTRIES - 1; i++) {
         long address = addressAreaSlice.get5ByteLong(i * 5);
         if (address != 0) {
            blockCount++;
            blockSize += BlockAddressUtils.getBlockLength(address);
         }
      }
   }

   /** Constructs a new, empty, not-written-to-disk-yet logical segment with the given logical segment Id and version. */
   LogicalSegment(int logicalAddress, long version) {
      // There is no physical ID until the segment is written, so getPhysicalSegmentId returns
      // empty and the address area fields keep their defaults.
      this.physicalSegmentId = INVALID_PHYSICAL_SEGMENT_ID;
      this.logicalSegmentId = logicalAddress;
      this.version = version;
      this.broken = false;
   } 

   /** Returns the logical segment ID. */
	public int getLogicalSegmentId() {
		return logicalSegmentId;
	}
	
	/** Returns the version (see {@link LogicalSegment#version}). */
	public long getVersion() {
		return version;
	}
	
	/** Returns the underlying physical segment ID or an empty optional if unavailable. */
	public OptionalLong getPhysicalSegmentId() {
	   if (physicalSegmentId == INVALID_PHYSICAL_SEGMENT_ID) {
	      return OptionalLong.empty();
	   } else {
	      return OptionalLong.of(physicalSegmentId);
	   }
	}
	
	/** Returns whether this segment is broken (see {@link LogicalSegment#broken}). */
	public boolean isBroken() {
		return broken;
	}

	/** Returns the current address area version (see {@link LogicalSegment#addressAreaVersion}). */
	public long getAddressAreaVersion() {
      return addressAreaVersion;
   }
	
   /** Returns the block count (see {@link LogicalSegment#blockCount}). */
   public int getBlockCount() {
      return blockCount;
   }
   
   /** Returns the block size (see {@link LogicalSegment#blockSize}). */
	public int getBlockSize() {
	   return blockSize;
	}
	
   /** Returns whether this segment's first address area is used (see {@link LogicalSegment#firstAddressAreaUsed}). */
	public boolean isFirstAddressAreaUsed() {
      return firstAddressAreaUsed;
   }
   
   /** 
    * Whether this logical segment can accept more blocks for writing. This takes also the estimated size reduction
    * into account but due to fragmentation on disk may not be fully accurate.
    */
	public boolean hasSpaceForWriting() {
	   // Full data capacity is 16777216 - 163852 - 20 = 16613344 bytes. This rejects the segment
	   // once the estimate drops below 4194304 bytes, a quarter of the segment size.
	   if (getEstimatedFreeSpace() * 4 < 16777216) {
	      // Less than a quarter of a segment is free
	      return false;
	   }
	   
	   int actualBlocks = blockCount - invalidatedBlocks;
	   // 0.75 * 16384 = 12288 live addresses. Beyond that the segment is not offered for writing,
	   // even if bytes remain.
	   if (actualBlocks > ADDRESS_AREA_ENTRIES * 0.75) {
	      // Address area is more than 75% full
	      return false;
	   }
      
      return true;
   }
	
   /** Updates the invalidated block count and the invalidated block size for this logical segment. */
   public void updateSizeEstimate(Pair<Integer, Integer> countAndSize) {
      // Replaces rather than adds, so the pair must be the current total since load or the last
      // cleaning.
      this.invalidatedBlocks = countAndSize.getFirst();
      this.invalidatedBlockSize = countAndSize.getSecond();
   }
   
   /**
    * Returns the estimated free space. This is the number of segment bytes that should be free when writing
    * this segment. If we subtract blocks marked as invalid, we cannot be sure that the block size may
    * decrease since how efficiently we can use the free space depends on fragmentation.
    */
   public int getEstimatedFreeSpace() {
      // Only live bytes count. For example, 10000000 stored bytes with 4000000 invalidated leaves
      // 16613344 - 6000000 = 10613344.
      return 16777216 - OVERALL_HEADER_SIZE - SEGMENT_FOOTER_SIZE 
         - (blockSize - invalidatedBlockSize);
   }

   /** Returns whether this segment is currently in the writing pipeline (see {@link LogicalSegment#inWritingPipeline}). */
   boolean isInWritingPipeline() {
	   return inWritingPipeline;
	}
	
   /** Returns whether this segment is currently in the cleaner (see {@link LogicalSegment#inCleaner}). */
	boolean isInCleaner() {
	   return inCleaner;
	}
	
	/** Marks this segment as being part of the writing pipeline (see {@link LogicalSegment#inWritingPipeline}). */
	void markForWritingPipeline() {
	   inWritingPipeline = true;
	}
	
   /** Marks this segment as being part of the cleaner (see {@link LogicalSegment#inCleaner}). */
	void markForCleaner() {
	   inCleaner = true;
	}
	
	/** Reads all 5-byte long block addresses in this logical segment. The addresses are sorted in order of occurrence. */
	public List<Long> readStored5ByteAddresses(IPhysicalSegmentStore segmentStore) throws StorageException {
	   // Reads from the area that the constructor or the last cleaning selected as current.
	   int addressAreaStart = SEGMENT_HEADER_SIZE;
      if (!firstAddressAreaUsed) {
         addressAreaStart += ADDRESS_AREA_SIZE;
      }
      ByteArraySlice targetBuffer = new ByteArraySlice(new byte[ADDRESS_AREA_SIZE]);
      segmentStore.read(physicalSegmentId, addressAreaStart, targetBuffer);
      
      List<Long> addresses = new ArrayList<>();
      // Offset 5 skips the leading version entry, and the condition stops before the trailing one
      // at ADDRESS_AREA_SIZE - 5.
      for (int offset = 5; offset + 5 < ADDRESS_AREA_SIZE; offset += 5) {
         long address = targetBuffer.get5ByteLong(offset);
         if (address != 0) {
            addresses.add(address);
         }
      }
      
      return addresses;
	}

   /**
    * Cleans the address area of the given logical segment by removing all invalidated addresses (i.e.,
    * the addresses passed in the first parameter) and then writes the updated address area to the same
    * segment that was given in the constructor using the passed logical segment store.
    * <p>
    * <b>The following conditions must hold for this method to succeed:</b>
    * <ul>
    * <li> The {@link IPhysicalSegmentStore} passed to this method is the same segment manager that was used to
    * obtain the {@link LogicalSegment} instance of this class.
    * <li> This is only called once per logical segment, i.e., this fails when called twice in succession
    * on the same segment.
    * </ul>
    * 
    * @param invalidatedAddressesIn5ByteFormat the 5-byte addresses of invalidated blocks. The order of these
    * addresses does not matter. 
    * 
    * @throws StorageException if writing to disk fails
    */
   public void writeUpdatedAddressAreaAndCompleteCleaning(Set<Long> invalidatedAddressesIn5ByteFormat, 
         IPhysicalSegmentStore physicalSegmentStore) throws StorageException {
      if (!inCleaner) {
         throw new StorageException("May only call this while this segment is in the cleaner!");
      }
	   
      // The buffer starts zeroed, so every slot after the surviving addresses reads as empty.
      ByteArraySlice buffer = new ByteArraySlice(new byte[ADDRESS_AREA_SIZE]);
      SegmentInTransit.setAddressAreaVersion(buffer, 0, addressAreaVersion + 1);
      int offset = 5;
      int newBlockCount = 0;
      int newBlockSize = 0;
      List<Long> stored5ByteAddresses = readStored5ByteAddresses(physicalSegmentStore);
      TsdbJfrUtils.SegmentCleaningEvent event = logSegmentCleaningEvent(stored5ByteAddresses, 
            invalidatedAddressesIn5ByteFormat, addressAreaVersion + 1);
      // The event is committed in finally, so it is recorded even if the write throws.
      try {
         for (long address : stored5ByteAddresses) {
            if (invalidatedAddressesIn5ByteFormat.contains(address)) {
               continue;
            }
            
            // Survivors are packed from slot 1 in their stored order. There are never more than
            // before, so they fit between the version entries.
            buffer.set5ByteLong(offset, address);
            newBlockCount++;
            newBlockSize += BlockAddressUtils.getBlockLength(address);
            offset += 5;
         }
         // Writes to the area not currently used and leaves the current one intact until the new
         // one is complete. A later load picks whichever area has the higher valid version.
         long segmentOffset = SEGMENT_HEADER_SIZE;
         if (firstAddressAreaUsed) {
            segmentOffset += ADDRESS_AREA_SIZE;
         }
         physicalSegmentStore.write(physicalSegmentId, segmentOffset, buffer);
      } finally {
         event.commit();
      }
      
      // These fields change only after the write has returned. If it throws, the segment keeps its
      // old area, counts and cleaner mark.
      addressAreaVersion++;
      firstAddressAreaUsed = !firstAddressAreaUsed;
      blockCount = newBlockCount;
      blockSize = newBlockSize;
      invalidatedBlocks = 0;
      invalidatedBlockSize = 0;
      // Clearing the mark makes a second call throw and lets the manager hand the segment out
      // again.
      inCleaner = false;
   }

   /** 
    * Logs the beginning of the segment cleaning event. When the returned event is commited,
    * it signals the end of segment cleaning. 
    * This also checks whether the event is enabled and only then builds the content of the event.
    */
   private TsdbJfrUtils.SegmentCleaningEvent logSegmentCleaningEvent(List<Long> stored5ByteAddresses, 
         Set<Long> invalidatedAddressesIn5ByteFormat, long newAddressAreaVersion) {
      TsdbJfrUtils.SegmentCleaningEvent event = new TsdbJfrUtils.SegmentCleaningEvent();
      // When this event is disabled, the address dumps are not built, and committing the unbegun
      // event records nothing.
      if (!event.isEnabled()) {
         return event;
      }

      event.begin();
      
      event.segmentId = logicalSegmentId;
      event.physicalTargetSegmentId = physicalSegmentId;
      event.newAddressAreaVersion = newAddressAreaVersion;
      event.preservedAddresses = TsdbJfrUtils.dump5ByteAddressesAsString(CollectionUtils.differenceSet(stored5ByteAddresses, 
            invalidatedAddressesIn5ByteFormat), getLogicalSegmentId());
      event.discardedAddresses = TsdbJfrUtils.dump5ByteAddressesAsString(invalidatedAddressesIn5ByteFormat, getLogicalSegmentId());
      return event;
   }
}
