package org.solmerio.engine.persistence.store.tsdb.block.write;

import com.google.common.annotations.VisibleForTesting;

import java.util.Comparator;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * Manages the free space within the segments. It organizes the information such that free regions can be coalesced by
 * position, and finding free regions that are suitable to fill a specific size is easy.
 * <p>
 * It is the responsibility of the user of this class to understand after which segments it was valid to free specific
 * addresses.
 * <p>
 * NOTE: For now, this uses a best-fit strategy (the smallest free region that is large enough), but there are other
 * possible strategies, like first-fit or buddy allocators based on size categories.
 */
public class FreeSpaceManager {

	/** Organized free segments for easy (re-)coalescing based on position. */
	private final NavigableSet<FreeSpace> byStart = new TreeSet<>(Comparator.comparingInt(FreeSpace::getStart));

	/**
	 * Organized free segments for easy ideal-size based allocation (reuse results of {@link #byStart} to keep
	 * references cheap and synchronized).
	 */
	private final NavigableSet<FreeSpace> byLength = new TreeSet<>(
			Comparator.comparingInt(FreeSpace::getLength).thenComparingInt(FreeSpace::getStart));

	/** Removes all free spaces. */
	public void clear() {
		// Both sets must always hold the same FreeSpace instances; every change below updates
		// both.
		byStart.clear();
		byLength.clear();
	}

	/**
	 * Adds new free segments, while coalescing with the existing ones. Overlapping regions are not supported.
	 */
	public void addFreeSpace(int start, int length) {
		// Regions are assumed non-empty and non-overlapping. Coalescing example: with 0:10 and
		// 15:5 present, adding 10:5 leaves a single region 0:20.
		FreeSpace newSpace = new FreeSpace(start, length);

		// check if we need to coalesce with regions in by-start pointer
		FreeSpace lower = byStart.floor(newSpace);
		if (lower != null) {
			// floor compares by start only, so an existing region with the same start is always
			// reported as an overlap.
			if (lower.getEnd() == newSpace.getStart()) {
				// we can coalesce on the left side!
				byStart.remove(lower);
				byLength.remove(lower);
				newSpace = new FreeSpace(lower.getStart(), lower.getLength() + newSpace.getLength());
			} else if (lower.getEnd() > newSpace.getStart()) {
				// overlap
				throw new AssertionError("Overlapping regions not supported!");
			}
		}

		// check if we need to coalesce with regions in by-start pointer
		FreeSpace upper = byStart.ceiling(newSpace);
		if (upper != null) {
			if (newSpace.getEnd() == upper.getStart()) {
				// we can coalesce on the upper side!
				byStart.remove(upper);
				byLength.remove(upper);
				newSpace = new FreeSpace(newSpace.getStart(), newSpace.getLength() + upper.getLength());
			} else if (newSpace.getEnd() > upper.getStart()) {
				// overlap
				throw new AssertionError("Overlapping regions not supported!");
			}
		}

		// now we are done coalescing, add the space
		byStart.add(newSpace);
		byLength.add(newSpace);
	}

	/**
	 * Returns the maximum allocatable region size.
	 */
	public int getMaxAllocatableLength() {
		if (byLength.isEmpty()) {
			return 0;
		}
		return byLength.last().getLength();
	}

	/**
	 * Returns the overall free space regions available.
	 */
	public int getOverallFreeSpace() {
		// Linear in the number of regions.
		return byStart.stream().mapToInt(FreeSpace::getLength).sum();
	}

	/**
	 * Acquires a free region of exactly the requested size.
	 *
	 * @return start address to the allocated space.
	 * @throws AssertionError
	 *             in case no suitable region can be found in the manager.
	 */
	public int allocate(int length) {
		// Best fit: the smallest region of at least the requested length; among equal lengths, the
		// lowest start. Example: free 0:100 and 200:40, allocate(30) returns 200 and leaves
		// 230:10.
		FreeSpace bestMatch = byLength.ceiling(new FreeSpace(0, length));
		if (bestMatch == null) {
			throw new AssertionError("Can not allocate block of length " + length
					+ " when max allocatable length is " + getMaxAllocatableLength());
		}

		// delete and recalculate free regions
		byStart.remove(bestMatch);
		byLength.remove(bestMatch);

		if (bestMatch.getLength() > length) {
			// we need to re-add the remainder, this can happen
			FreeSpace remainder = new FreeSpace(bestMatch.getStart() + length, bestMatch.getLength() - length);
			byStart.add(remainder);
			byLength.add(remainder);
		}

		return bestMatch.getStart();
	}

	/**
	 * Marks one free space as used. In case the used block can not be fully matched to just one free block, an error is
	 * thrown.
	 */
	public void markUsedSpace(int start, int length) {
		// The used range must lie entirely within one free region. Example: free 100:50, marking
		// 110:20 leaves 100:10 and 130:20.
		FreeSpace match = byStart.floor(new FreeSpace(start, length));
		if (match == null || match.getEnd() < start + length) {
			throw new AssertionError("Tried to mark space as used that overflows one free area. "
					+ "Used: start=" + start + ", length=" + length + ". " + "Free areas: " + byStart);
		}

		// delete original entry
		byStart.remove(match);
		byLength.remove(match);

		// add free residuals if necessary
		if (start > match.getStart()) {
			// start-side
			FreeSpace remainder = new FreeSpace(match.getStart(), start - match.getStart());
			byStart.add(remainder);
			byLength.add(remainder);
		}
		if (start + length < match.getEnd()) {
			// between end of used space and end of found free space
			FreeSpace remainder = new FreeSpace(start + length, match.getEnd() - (start + length));
			byStart.add(remainder);
			byLength.add(remainder);
		}
	}

	@VisibleForTesting
	int getFreeSpaceSegmentCount() {
		return byStart.size();
	}

	/** Contains a free space, fully defined by start address and length. */
	public static class FreeSpace {

		private final int start;
		private final int length;

		private FreeSpace(int start, int length) {
			this.start = start;
			this.length = length;
		}

		public int getStart() {
			return start;
		}

		public int getLength() {
			return length;
		}

		public int getEnd() {
			return start + length;
		}

		@Override
		public String toString() {
			return start + ":" + length;
		}

	}

}
