package org.solmerio.lib.commons.diff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Compares two texts line by line, using a shortest edit script (Myers' algorithm). Lines may be compared ignoring
 * whitespace and/or case.
 */
public class LineBasedDiffer {

	/** Whether whitespace is ignored when comparing lines. */
	private final boolean ignoreWhitespace;

	/** Whether case is ignored when comparing lines. */
	private final boolean ignoreCase;

	/** Constructor for a differ that respects case. */
	public LineBasedDiffer(boolean ignoreWhitespace) {
		this(ignoreWhitespace, false);
	}

	/** Constructor. */
	public LineBasedDiffer(boolean ignoreWhitespace, boolean ignoreCase) {
		this.ignoreWhitespace = ignoreWhitespace;
		this.ignoreCase = ignoreCase;
	}

	/** Compares the two texts. */
	public DiffDescription performDiff(String leftText, String rightText) {
		TextLines left = new TextLines(leftText);
		TextLines right = new TextLines(rightText);
		return diffLines(getName(), left, 0, left.lines.size(), right, 0, right.lines.size());
	}

	/** Returns the name of the diff, e.g. "Line-based (ignore whitespace)". */
	private String getName() {
		List<String> options = new ArrayList<>();
		if (ignoreWhitespace) {
			options.add("ignore whitespace");
		}
		if (ignoreCase) {
			options.add("ignore case");
		}
		if (options.isEmpty()) {
			return "Line-based";
		}
		return "Line-based (" + String.join(", ", options) + ")";
	}

	/** Compares the given ranges (first line inclusive, end line exclusive, 0-based) of the two texts. */
	DiffDescription diffLines(String name, TextLines left, int leftFirst, int leftEnd, TextLines right,
			int rightFirst, int rightEnd) {
		List<String> leftLines = normalize(left.lines.subList(leftFirst, leftEnd));
		List<String> rightLines = normalize(right.lines.subList(rightFirst, rightEnd));
		boolean[] leftChanged = new boolean[leftLines.size()];
		boolean[] rightChanged = new boolean[rightLines.size()];
		markChanges(leftLines, rightLines, leftChanged, rightChanged);
		return new DiffDescription(name, TextLines.toLineRegions(leftChanged, leftFirst),
				TextLines.toLineRegions(rightChanged, rightFirst), left.toCharRegions(leftChanged, leftFirst),
				right.toCharRegions(rightChanged, rightFirst));
	}

	private List<String> normalize(List<String> lines) {
		List<String> result = new ArrayList<>(lines.size());
		for (String line : lines) {
			if (ignoreWhitespace) {
				line = line.replaceAll("\\s+", "");
			}
			if (ignoreCase) {
				line = line.toLowerCase(Locale.ROOT);
			}
			result.add(line);
		}
		return result;
	}

	/**
	 * Marks the lines that are not part of the longest common subsequence of both sides as changed, using Myers'
	 * O((N+M)D) algorithm.
	 */
	private static void markChanges(List<String> left, List<String> right, boolean[] leftChanged,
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
				while (x < n && y < m && left.get(x).equals(right.get(y))) {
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
