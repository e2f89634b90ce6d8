package org.solmerio.engine.index.diff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.solmerio.lib.commons.diff.DiffDescription;

/**
 * Compares two sequences of diff items (tokens or normalized units) and
 * describes the changed ones as line and character regions.
 */
/* package */ class DiffRegions {

	/** An item of a diffed sequence with its place in the text. */
	/* package */ record Item(String content, int startOffset, int endOffset, int startLine, int endLine) {
	}

	/**
	 * Diffs the items by content and returns the description with the given
	 * name. Lines are 1-based, offsets inclusive, both given as start/end pairs.
	 */
	/* package */ static DiffDescription diff(String name, List<Item> left, List<Item> right) {
		boolean[] leftChanged = new boolean[left.size()];
		boolean[] rightChanged = new boolean[right.size()];
		markChanges(left, right, leftChanged, rightChanged);
		return new DiffDescription(name, toLineRegions(left, leftChanged), toLineRegions(right, rightChanged),
				toCharRegions(left, leftChanged), toCharRegions(right, rightChanged));
	}

	/** Returns the start/end pairs of the runs of changed lines. */
	private static List<Integer> toLineRegions(List<Item> items, boolean[] changed) {
		TreeSet<Integer> lines = new TreeSet<>();
		for (int i = 0; i < items.size(); i++) {
			if (changed[i]) {
				for (int line = items.get(i).startLine(); line <= items.get(i).endLine(); line++) {
					lines.add(line);
				}
			}
		}
		List<Integer> regions = new ArrayList<>();
		Integer previous = null;
		for (int line : lines) {
			if (previous == null || line != previous + 1) {
				if (previous != null) {
					regions.add(previous);
				}
				regions.add(line);
			}
			previous = line;
		}
		if (previous != null) {
			regions.add(previous);
		}
		return regions;
	}

	/** Returns the start/end pairs of the runs of changed items. */
	private static List<Integer> toCharRegions(List<Item> items, boolean[] changed) {
		List<Integer> regions = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (changed[i] && (i == 0 || !changed[i - 1])) {
				regions.add(items.get(i).startOffset());
			}
			if (changed[i] && (i == items.size() - 1 || !changed[i + 1])) {
				regions.add(items.get(i).endOffset());
			}
		}
		return regions;
	}

	/**
	 * Marks the items that are not part of the longest common subsequence of
	 * both sides as changed (Myers' O((N+M)D) algorithm).
	 */
	private static void markChanges(List<Item> left, List<Item> right, boolean[] leftChanged,
			boolean[] rightChanged) {
		int n = left.size();
		int m = right.size();
		int offset = n + m + 1;
		int[] v = new int[2 * offset + 1];
		List<int[]> trace = new ArrayList<>();
		search: for (int d = 0; d <= n + m; d++) {
			trace.add(v.clone());
			for (int k = -d; k <= d; k += 2) {
				int x;
				if (k == -d || (k != d && v[offset + k - 1] < v[offset + k + 1])) {
					x = v[offset + k + 1];
				} else {
					x = v[offset + k - 1] + 1;
				}
				int y = x - k;
				while (x < n && y < m && left.get(x).content().equals(right.get(y).content())) {
					x++;
					y++;
				}
				v[offset + k] = x;
				if (x >= n && y >= m) {
					break search;
				}
			}
		}

		Arrays.fill(leftChanged, true);
		Arrays.fill(rightChanged, true);
		int x = n;
		int y = m;
		for (int d = trace.size() - 1; d >= 0; d--) {
			int[] previous = trace.get(d);
			int k = x - y;
			int previousK;
			if (k == -d || (k != d && previous[offset + k - 1] < previous[offset + k + 1])) {
				previousK = k + 1;
			} else {
				previousK = k - 1;
			}
			int previousX = previous[offset + previousK];
			int previousY = previousX - previousK;
			while (x > previousX && y > previousY) {
				leftChanged[--x] = false;
				rightChanged[--y] = false;
			}
			x = previousX;
			y = previousY;
		}
	}
}
