package org.solmerio.lib.commons.algo;

/**
 * Computes the difference between two sequences as the smallest number of elements to delete from and insert into
 * the first to obtain the second (via their longest common subsequence).
 */
public final class Diff {

	private Diff() {
		// static helpers only
	}

	/** Computes the delta that turns the first sequence into the second. */
	public static <T> Delta<T> computeDelta(T[] first, T[] second) {
		// lengths of the longest common subsequences of the suffixes, row by row
		int[] previous = new int[second.length + 1];
		int[] current = new int[second.length + 1];
		for (int i = first.length - 1; i >= 0; i--) {
			for (int j = second.length - 1; j >= 0; j--) {
				if (first[i] == null ? second[j] == null : first[i].equals(second[j])) {
					current[j] = previous[j + 1] + 1;
				} else {
					current[j] = Math.max(previous[j], current[j + 1]);
				}
			}
			int[] swap = previous;
			previous = current;
			current = swap;
		}
		int commonLength = previous[0];
		return new Delta<>(first.length - commonLength, second.length - commonLength);
	}

	/** The difference between two sequences. */
	public static final class Delta<T> {

		/** The number of elements deleted from the first sequence. */
		private final int deletions;

		/** The number of elements inserted into the first sequence. */
		private final int insertions;

		private Delta(int deletions, int insertions) {
			this.deletions = deletions;
			this.insertions = insertions;
		}

		/** Returns the number of changed elements (deletions plus insertions). */
		public int getSize() {
			return deletions + insertions;
		}
	}
}
