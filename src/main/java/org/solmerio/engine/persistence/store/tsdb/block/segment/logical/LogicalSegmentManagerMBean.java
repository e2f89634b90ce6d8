package org.solmerio.engine.persistence.store.tsdb.block.segment.logical;

/** 
 * This interface defines which attributes should be displayed on JMX for a {@link LogicalSegmentManager}.
 * <p>
 * Java's JMX system expects that these beans follow a certain naming convention. This interface needs to be
 * in the the same package, and is required to follow the naming convention <code>[name of class]MBean</code>.
 */
public interface LogicalSegmentManagerMBean {

   /** Returns the number of segments known to the {@link LogicalSegmentManager}. */
   public int getSegmentCount();

   /** 
    * Returns the number of segments currently available to be written to.
    * @see LogicalSegment#hasSpaceForWriting()
    */
   public int getNumberOfSegmentsForWriting();

   /** Returns the number of bytes stored in all written blocks (including invalidated blocks). */
   public long getOverallStoredBlocksSize();

   /**
    * Returns the number of bytes that the segment manager considers free within written segments (see
    * {@link LogicalSegment#getEstimatedFreeSpace()}).
    */
   public long getOverallEstimatedFreeSpace();

}
