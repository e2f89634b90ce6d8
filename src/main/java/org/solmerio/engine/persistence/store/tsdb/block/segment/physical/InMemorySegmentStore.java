/*
 * Keeps every segment as a 16777216-byte array in a growing list, so a segment's id is its list
 * index. Ids passed to returnFreeSegment go into a set, and allocateFreeSegment hands one of them
 * out again before it appends a new array. Reads and writes copy between the segment array and the
 * caller's slice, with the offset cast to int. The list and the free set are each guarded by their
 * own monitor.
 */
package org.solmerio.engine.persistence.store.tsdb.block.segment.physical;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * {@link IPhysicalSegmentStore} that keeps all segments as byte arrays in memory.
 */
public class InMemorySegmentStore implements IPhysicalSegmentStore {

	/**
	 * Arrays are only ever appended, never removed, so an id keeps pointing at the same array.
	 */
	private final List<byte[]> segments = new ArrayList<>();

	/**
	 * Returned ids still have their arrays in segments and can still be read through read.
	 */
	private final Set<Long> returnedIds = new HashSet<>();

	@Override
	public List<Long> listSegmentIds() {
		int count;
		synchronized (segments) {
			count = segments.size();
		}

		// Returned segments are not in use, so their ids are skipped
		List<Long> result = new ArrayList<>();
		synchronized (returnedIds) {
			// Example: with 3 arrays and returned set {1}, the result is [0, 2].
			for (long i = 0; i < count; i++) {
				if (!returnedIds.contains(i)) {
					result.add(i);
				}
			}
		}

		return result;
	}

	@Override
	public void returnFreeSegment(long segmentId) {
		synchronized (returnedIds) {
			returnedIds.add(segmentId);
		}
	}

	@Override
	public long allocateFreeSegment() {
		synchronized (returnedIds) {
			if (!returnedIds.isEmpty()) {
				// A reused segment is not cleared and still holds the bytes last written to it.
				long id = CollectionUtils.getAny(returnedIds);
				returnedIds.remove(id);
				return id;
			}
		}

		long newSegmentId;
		synchronized (segments) {
			segments.add(new byte[16777216]);
			// The size is read inside the same lock as the append, so concurrent allocations get
			// distinct ids.
			newSegmentId = segments.size() - 1;
		}

		return newSegmentId;
	}

	@Override
	public ByteArraySlice read(long segmentId, long offset, ByteArraySlice targetBuffer) {
		byte[] segment;
		synchronized (segments) {
			segment = segments.get((int) segmentId);
		}
		// Copies targetBuffer.getLength() bytes starting at offset; ByteArraySlice.copy throws
		// AssertionError if offset plus length passes the array end.
		ByteArraySlice.copy(new ByteArraySlice(segment), (int) offset, targetBuffer, 0, targetBuffer.getLength());
		return targetBuffer;
	}

	@Override
	public ByteArraySlice write(long segmentId, long offset, ByteArraySlice sourceBuffer) {
		byte[] segment;
		synchronized (segments) {
			segment = segments.get((int) segmentId);
		}
		ByteArraySlice.copy(sourceBuffer, 0, new ByteArraySlice(segment), (int) offset, sourceBuffer.getLength());
		return sourceBuffer;
	}

	@Override
	public void close() {
		// Intentionally left blank
	}
}
