package org.solmerio.engine.index.diff;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.code_clones.core.Unit;
import org.solmerio.engine.index.diff.DiffRegions.Item;
import org.solmerio.lib.commons.diff.DiffDescription;

/**
 * Diffs two elements statement by statement after normalization, so that
 * renamed identifiers and changed literals do not count (the view of the clone
 * detection).
 */
public class NormalizingDiffer {

	/** Diffs the normalized units of the elements. */
	public DiffDescription performDiff(NormalizedDiffElement left, NormalizedDiffElement right) {
		return DiffRegions.diff("Normalized", toItems(left), toItems(right));
	}

	/** Returns the units as diff items. */
	private static List<Item> toItems(NormalizedDiffElement element) {
		List<Item> items = new ArrayList<>();
		for (Unit unit : element.getUnits()) {
			items.add(new Item(unit.getContent(), unit.getRawStartOffset(), unit.getRawEndOffset() - 1,
					unit.getRawStartLine(), unit.getRawEndLine()));
		}
		return items;
	}
}
