package org.solmerio.engine.persistence.store.tsdb.block.segment.physical;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;

/** Abstraction of the physical data holder of segments. */
public interface IPhysicalSegmentStore extends AutoCloseable {

	/** Lists the physical segment IDs that are in use. */
	List<Long> listSegmentIds() throws StorageException;

	/**
	 * Returns the provided physical segment ID to the free segments of this
	 * manager.
	 */
	void returnFreeSegment(long segmentId) throws StorageException;

	/**
	 * Allocates a new physical segment ID that is currently not used and
	 * registers this.
	 */
	long allocateFreeSegment() throws StorageException;

	/**
	 * Reads the segment with the provided ID at given offset with the given
	 * length. If reading hits the end of the segment an exception will be
	 * thrown.
	 */
	ByteArraySlice read(long segmentId, long offset, ByteArraySlice targetBuffer) throws StorageException;

	/**
	 * Writes the provided data to the provided segment ID at given offset with
	 * the given length. If writing hits the end of the segment an exception
	 * will be thrown.
	 */
	ByteArraySlice write(long segmentId, long offset, ByteArraySlice sourceBuffer) throws StorageException;

	/** @see java.nio.channels.Channel#close() */
	@Override
	void close() throws StorageException;

}
