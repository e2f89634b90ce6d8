package org.solmerio.engine.index.code_clones.align;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.code_clones.core.Clone;
import org.solmerio.engine.index.code_clones.core.CloneClass;
import org.solmerio.engine.index.code_clones.core.Unit;
import org.solmerio.engine.index.code_clones.normalization.FastUnifiedNormalization;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Aligns clones to the syntactic structure: a clone is cut to the longest part
 * that neither leaves the block it starts in nor ends inside a block it opened
 * (measured by the brace nesting before each unit), in all clones of the class
 * alike. Clones that get shorter than the minimal length are dropped. Also
 * counts the units of all given elements.
 */
public class CloneAstAligner {

	/** The minimal clone length in units. */
	private final int minCloneLength;

	/** Constructor. */
	public CloneAstAligner(int minCloneLength) {
		this.minCloneLength = minCloneLength;
	}

	/** Aligns the given clone classes, whose elements must all be in the map. */
	public AstAlignmentResult performAlignment(Collection<CloneClass> cloneClasses,
			Map<String, TokenElementInfo> uniformPathToElement) {
		Map<String, List<Unit>> units = new HashMap<>();
		Map<String, int[]> depths = new HashMap<>();
		Map<String, Integer> unitCounts = new HashMap<>();
		for (Map.Entry<String, TokenElementInfo> entry : uniformPathToElement.entrySet()) {
			List<Unit> elementUnits = FastUnifiedNormalization.getNormalizedUnits(entry.getValue());
			units.put(entry.getKey(), elementUnits);
			depths.put(entry.getKey(), computeDepths(entry.getValue().getTokens(), elementUnits));
			unitCounts.put(entry.getKey(), elementUnits.size());
		}

		List<CloneClass> aligned = new ArrayList<>();
		for (CloneClass cloneClass : cloneClasses) {
			CloneClass alignedClass = align(cloneClass, units, depths);
			if (alignedClass != null) {
				aligned.add(alignedClass);
			}
		}
		return new AstAlignmentResult(aligned, unitCounts);
	}

	/** Returns the aligned clone class or null if it gets too short. */
	private CloneClass align(CloneClass cloneClass, Map<String, List<Unit>> units, Map<String, int[]> depths) {
		List<Clone> clones = cloneClass.getClones();
		int length = clones.stream().mapToInt(Clone::getLengthInUnits).min().orElse(0);
		for (int size = length; size >= minCloneLength; size--) {
			for (int offset = 0; offset + size <= length; offset++) {
				if (isBalanced(clones, depths, offset, size)) {
					return createClass(clones, units, offset, size);
				}
			}
		}
		return null;
	}

	/**
	 * Whether in every clone the units [offset, offset + size) stay at or above
	 * the nesting of the first one and the last one is at it again.
	 */
	private static boolean isBalanced(List<Clone> clones, Map<String, int[]> depths, int offset, int size) {
		for (Clone clone : clones) {
			int[] elementDepths = depths.get(clone.getUniformPath());
			int start = clone.getStartUnitIndexInElement() + offset;
			int last = start + size - 1;
			if (elementDepths == null || last >= elementDepths.length) {
				return false;
			}
			int startDepth = elementDepths[start];
			for (int i = start + 1; i <= last; i++) {
				if (elementDepths[i] < startDepth) {
					return false;
				}
			}
			if (elementDepths[last] != startDepth) {
				return false;
			}
		}
		return true;
	}

	/** Creates the cut clone class. */
	private static CloneClass createClass(List<Clone> clones, Map<String, List<Unit>> units, int offset, int size) {
		CloneClass result = new CloneClass(size);
		for (Clone clone : clones) {
			List<Unit> elementUnits = units.get(clone.getUniformPath());
			Unit first = elementUnits.get(clone.getStartUnitIndexInElement() + offset);
			Unit last = elementUnits.get(clone.getStartUnitIndexInElement() + offset + size - 1);
			result.add(new Clone(new TextRegionLocation(clone.getUniformPath(), first.getRawStartOffset(),
					last.getRawEndOffset(), first.getRawStartLine(), last.getRawEndLine()),
					first.getIndexInElement(), size, clone.gapCount()));
		}
		return result;
	}

	/** Returns the brace nesting at the start of each unit (units hold no braces). */
	private static int[] computeDepths(List<IToken> tokens, List<Unit> units) {
		int[] depths = new int[units.size()];
		int depth = 0;
		int tokenIndex = 0;
		for (int i = 0; i < units.size(); i++) {
			int limit = units.get(i).getRawStartOffset();
			while (tokenIndex < tokens.size() && tokens.get(tokenIndex).getOffset() < limit) {
				ETokenType type = tokens.get(tokenIndex).getType();
				if (type == ETokenType.LBRACE) {
					depth++;
				} else if (type == ETokenType.RBRACE) {
					depth--;
				}
				tokenIndex++;
			}
			depths[i] = depth;
		}
		return depths;
	}

	/** The aligned clone classes and the unit count of each element. */
	public static class AstAlignmentResult {

		/** The aligned clone classes. */
		private final List<CloneClass> cloneClasses;

		/** The number of units of each element. */
		private final Map<String, Integer> uniformPathToUnitCount;

		/** Constructor. */
		public AstAlignmentResult(List<CloneClass> cloneClasses, Map<String, Integer> uniformPathToUnitCount) {
			this.cloneClasses = cloneClasses;
			this.uniformPathToUnitCount = uniformPathToUnitCount;
		}

		/** Returns the aligned clone classes. */
		public List<CloneClass> getCloneClasses() {
			return cloneClasses;
		}

		/** Returns the unit count of each element. */
		public Map<String, Integer> getUniformPathToUnitCount() {
			return uniformPathToUnitCount;
		}
	}
}
