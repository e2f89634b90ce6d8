package org.solmerio.engine.index.code_clones.constraint;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.core.TokenUnit;
import org.solmerio.engine.index.code_clones.core.Unit;

/**
 * Rejects clone classes whose clones are equal only after normalization: each
 * clone must share at least a minimal ratio of its original token texts with
 * the first clone of the class.
 */
public class SimilarityConstraint implements ICloneClassConstraint {

	/** The default minimal ratio of equal original token texts. */
	private static final double DEFAULT_MIN_SIMILARITY = 0.5;

	/** The minimal ratio of equal original token texts. */
	private final double minSimilarity;

	/** Constructor with the default minimal similarity. */
	public SimilarityConstraint() {
		this(DEFAULT_MIN_SIMILARITY);
	}

	/** Constructor. */
	public SimilarityConstraint(double minSimilarity) {
		this.minSimilarity = minSimilarity;
	}

	@Override
	public boolean isSatisfied(CloneClass cloneClass, Map<String, List<Unit>> uniformPathToUnits) {
		List<Clone> clones = cloneClass.getClones();
		if (clones.size() < 2) {
			return true;
		}
		List<TokenUnit> reference = getTokens(clones.get(0), uniformPathToUnits);
		for (Clone clone : clones.subList(1, clones.size())) {
			List<TokenUnit> tokens = getTokens(clone, uniformPathToUnits);
			int length = Math.min(reference.size(), tokens.size());
			if (length == 0) {
				continue;
			}
			int equal = 0;
			for (int i = 0; i < length; i++) {
				if (reference.get(i).getUnnormalizedContent().equals(tokens.get(i).getUnnormalizedContent())) {
					equal++;
				}
			}
			if (equal < minSimilarity * length) {
				return false;
			}
		}
		return true;
	}

	/** Returns the tokens of the units the clone covers. */
	private static List<TokenUnit> getTokens(Clone clone, Map<String, List<Unit>> uniformPathToUnits) {
		List<Unit> units = uniformPathToUnits.getOrDefault(clone.getUniformPath(), List.of());
		int end = Math.min(units.size(), clone.getStartUnitIndexInElement() + clone.getLengthInUnits());
		int start = Math.min(clone.getStartUnitIndexInElement(), end);
		return units.subList(start, end).stream().flatMap(unit -> unit.getTokens().stream()).toList();
	}
}
