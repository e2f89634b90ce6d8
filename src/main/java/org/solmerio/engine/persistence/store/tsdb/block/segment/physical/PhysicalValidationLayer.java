/*
 * Wraps another segment store and tracks which segment ids are currently allocated. Valid calls
 * are forwarded unchanged. It throws StorageException when the wrapped store allocates an id that
 * is already valid, when an id that is not valid is returned, and when a read or write uses an
 * invalid id, a negative offset or a range past 16777216 bytes. The valid set is filled from the
 * wrapped store's listing at construction and from then on is updated only here, so every
 * allocation and return must go through this layer.
 */
package org.solmerio.engine.persistence.store.tsdb.block.segment.physical;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;

/**
 * Checks that the access to the underlying {@link IPhysicalSegmentStore} does not do stuff like accidentally reading
 * invalid segments or using invalid offsets.
 */
public class PhysicalValidationLayer implements IPhysicalSegmentStore {

	private final IPhysicalSegmentStore store;

	/**
	 * Set of segment ids that are valid (i.e., ids for segments that are not on the free list)
	 */
	private final Set<Long> validSegmentIds = ConcurrentHashMap.newKeySet();

	public PhysicalValidationLayer(IPhysicalSegmentStore store) throws StorageException {
		this.store = store;
		validSegmentIds.addAll(store.listSegmentIds());
	}

	@Override
	public List<Long> listSegmentIds() throws StorageException {
		// The listing comes straight from the wrapped store, not from validSegmentIds.
		return store.listSegmentIds();
	}

	@Override
	public long allocateFreeSegment() throws StorageException {
		long newSegment = store.allocateFreeSegment();
		// The set's add returns false when the id is already present, which flags a double
		// allocation.
		if (!validSegmentIds.add(newSegment)) {
			throw new StorageException(
					"Allocated new free segment with id " + newSegment + " that was already valid before!");
		}
		return newSegment;
	}

	@Override
	public void returnFreeSegment(long segmentId) throws StorageException {
		// The id leaves the valid set before the wrapped store is called, so from here on any
		// access to it is refused.
		if (!validSegmentIds.remove(segmentId)) {
			throw new StorageException(
					"Attempted to return segment with id " + segmentId + " that was not valid in the first place!");
		}
		store.returnFreeSegment(segmentId);
	}

	@Override
	public ByteArraySlice read(long segmentId, long offset, ByteArraySlice targetBuffer) throws StorageException {
		validateAccess("read", segmentId, offset, targetBuffer.getLength());
		return store.read(segmentId, offset, targetBuffer);
	}

	@Override
	public ByteArraySlice write(long segmentId, long offset, ByteArraySlice sourceBuffer) throws StorageException {
		validateAccess("write", segmentId, offset, sourceBuffer.getLength());
		return store.write(segmentId, offset, sourceBuffer);
	}

	private void validateAccess(String access, long segmentId, long offset, int length) throws StorageException {
		if (!validSegmentIds.contains(segmentId)) {
			throw new StorageException("Attempted " + access + " access with invalid segment id " + segmentId);
		}
		if(offset < 0) {
			throw new StorageException("Invalid segment " + access + " access with negative offset " + offset);
		}

		// The sum is a long, so it cannot overflow. Example: offset 16777200 with length 16 ends
		// exactly at 16777216 and passes; length 32 gives 16777232 and is rejected.
		if (offset + length > 16777216L) {
			throw new StorageException("Invalid segment " + access
					+ " access with rage exceeding segment length (offset = " + offset + ", length = " + length + ")");
		}
	}

	@Override
	public void close() throws StorageException {
		store.close();
	}
}
