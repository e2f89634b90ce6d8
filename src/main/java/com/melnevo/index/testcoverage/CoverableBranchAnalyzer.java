package com.melnevo.index.testcoverage;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;

/**
 * Finds the branches of the control flow in the statements of an element: both outcomes of each if (the false
 * outcome leads to the else part or the next statement), entering the body of each loop, and each case of a switch.
 */
public class CoverableBranchAnalyzer {

	/** Subtypes of conditionals. */
	private static final Set<String> CONDITIONALS = Set.of("if", "else if");

	/** Subtypes of alternatives of conditionals. */
	private static final Set<String> ALTERNATIVES = Set.of("else", "else if");

	/** Subtypes of loops. */
	private static final Set<String> LOOPS = Set.of("for", "foreach", "while", "do");

	/** Subtypes of switch cases. */
	private static final Set<String> CASES = Set.of("case", "default");

	/** The branches found in an element. */
	public static class BranchInfo {

		/** The branches, in the order of their decisions. */
		private final List<CodeBranch> codeBranches;

		/** Constructor. */
		public BranchInfo(List<CodeBranch> codeBranches) {
			this.codeBranches = codeBranches;
		}

		/** @see #codeBranches */
		public List<CodeBranch> getCodeBranches() {
			return codeBranches;
		}
	}

	/** Returns the branches of the element; an element without entities has none. */
	public static BranchInfo getBranchInfo(TokenElementInfo elementInfo) {
		List<CodeBranch> branches = new ArrayList<>();
		List<ShallowEntity> entities = elementInfo.getShallowEntitiesWithoutPreprocessorTokens();
		if (entities != null) {
			collectBranches(entities, -1, branches);
		}
		return new BranchInfo(branches);
	}

	/**
	 * Adds the branches of the sibling entities and their children. The line after the siblings is the one run
	 * after the last of them (-1 if unknown).
	 */
	private static void collectBranches(List<ShallowEntity> siblings, int lineAfterSiblings, List<CodeBranch> branches) {
		for (int i = 0; i < siblings.size(); i++) {
			ShallowEntity entity = siblings.get(i);
			int lineAfterEntity = lineAfter(siblings, i, lineAfterSiblings);
			if (entity.getType() == EShallowEntityType.STATEMENT) {
				addBranches(entity, siblings, i, lineAfterEntity, branches);
			}
			collectBranches(entity.getChildren(), lineAfterConditional(siblings, i, lineAfterEntity), branches);
		}
	}

	/** Adds the branches of the decision the entity stands for, if any. */
	private static void addBranches(ShallowEntity entity, List<ShallowEntity> siblings, int index, int lineAfterEntity,
			List<CodeBranch> branches) {
		String subtype = entity.getSubtype();
		int line = entity.getStartLine();
		if (CONDITIONALS.contains(subtype)) {
			branches.add(new CodeBranch(line, "if-true", firstChildLine(entity, lineAfterEntity)));
			int falseTarget = lineAfterConditional(siblings, index, lineAfterEntity);
			if (index + 1 < siblings.size() && ALTERNATIVES.contains(siblings.get(index + 1).getSubtype())) {
				falseTarget = siblings.get(index + 1).getStartLine();
			}
			branches.add(new CodeBranch(line, "if-false", falseTarget));
		} else if (LOOPS.contains(subtype)) {
			branches.add(new CodeBranch(line, "loop-body", firstChildLine(entity, -1)));
		} else if (CASES.contains(subtype)) {
			branches.add(new CodeBranch(line, subtype, line));
		}
	}

	/** Returns the line run after the conditional and its alternatives. */
	private static int lineAfterConditional(List<ShallowEntity> siblings, int index, int lineAfterEntity) {
		int last = index;
		while (last + 1 < siblings.size() && ALTERNATIVES.contains(siblings.get(last + 1).getSubtype())) {
			last++;
		}
		if (last == index) {
			return lineAfterEntity;
		}
		return lineAfter(siblings, last, lineAfterEntity);
	}

	/** Returns the line of the sibling after the given one, or the given fallback. */
	private static int lineAfter(List<ShallowEntity> siblings, int index, int fallback) {
		if (index + 1 < siblings.size()) {
			return siblings.get(index + 1).getStartLine();
		}
		return fallback;
	}

	/** Returns the line of the first child, or the fallback for an entity without children. */
	private static int firstChildLine(ShallowEntity entity, int fallback) {
		List<ShallowEntity> children = entity.getChildren();
		if (children.isEmpty()) {
			return fallback;
		}
		return Collections.min(children, (a, b) -> Integer.compare(a.getStartLine(), b.getStartLine()))
				.getStartLine();
	}
}
