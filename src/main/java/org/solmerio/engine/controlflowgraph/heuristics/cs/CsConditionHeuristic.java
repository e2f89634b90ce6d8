package org.solmerio.engine.controlflowgraph.heuristics.cs;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.controlflowgraph.Condition;
import org.solmerio.engine.controlflowgraph.heuristics.ConditionTreeNode;
import org.solmerio.engine.controlflowgraph.heuristics.IDefUseHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeConditionHeuristic;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Extracts for C# the information that can be learned from a condition.
 */
public class CsConditionHeuristic extends CLikeConditionHeuristic {

	/**
	 * A TokenPattern that matches against a C#-specific null conditional
	 * operator.
	 */
	private static final TokenPattern NULL_CONDITIONAL_OPERATOR_PATTERN = new TokenPattern()
			.sequence(ETokenType.SAFECALL_OPERATOR, ETokenType.IDENTIFIER)
			.repeated(new TokenPattern().alternative(
					new TokenPattern().sequence(ETokenType.SAFECALL_OPERATOR,
							ETokenType.IDENTIFIER),
					new TokenPattern().sequence(ETokenType.DOT,
							ETokenType.IDENTIFIER)));

	/**
	 * A TokenPattern that matches against a C#-specific case where the null
	 * conditional operator is applied to an identifier to which it is checked
	 * if it is null.
	 */
	private static final TokenPattern NULL_CONDITIONAL_BEFORE_EQUALS = new TokenPattern()
			.sequence(ETokenType.IDENTIFIER).group(0)
			.sequence(NULL_CONDITIONAL_OPERATOR_PATTERN)
			.sequence(nullCheckOperators).alternative(ETokenType.NULL,
					ETokenType.NULL_LITERAL);

	/**
	 * A TokenPattern that matches against a C#-specific case where the null
	 * conditional operator is applied to an identifier on which it is check if
	 * it is null.
	 */
	private static final TokenPattern NULL_CONDITIONAL_AFTER_EQUALS = new TokenPattern()
			.alternative(ETokenType.NULL, ETokenType.NULL_LITERAL)
			.sequence(nullCheckOperators).sequence(ETokenType.IDENTIFIER)
			.group(0).sequence(NULL_CONDITIONAL_OPERATOR_PATTERN);

	/**
	 * A TokenPattern that matches with a C#-specific case where the null
	 * conditional operator is applied to an identifier to which it is checked
	 * if it is not null.
	 */
	private static final TokenPattern NULL_CONDITIONAL_BEFORE_NOT_EQUALS = new TokenPattern()
			.sequence(ETokenType.IDENTIFIER).group(1)
			.sequence(NULL_CONDITIONAL_OPERATOR_PATTERN)
			.alternative(notNullCheckOperators,
					new TokenPattern().sequence(ETokenType.IS, ETokenType.NOT))
			.alternative(ETokenType.NULL, ETokenType.NULL_LITERAL);

	/**
	 * A TokenPattern that matches against a C#-specific case where the null
	 * conditional operator is applied to an identifier on which it is check if
	 * it is not null.
	 */
	private static final TokenPattern NULL_CONDITIONAL_AFTER_NOT_EQUALS = new TokenPattern()
			.alternative(ETokenType.NULL, ETokenType.NULL_LITERAL)
			.alternative(notNullCheckOperators,
					new TokenPattern().sequence(ETokenType.IS, ETokenType.NOT))
			.sequence(ETokenType.IDENTIFIER).group(1)
			.sequence(NULL_CONDITIONAL_OPERATOR_PATTERN);

	/**
	 * A TokenPatter that matches against any of the C#-specific null
	 * conditional operator checks.
	 */
	private static final TokenPattern NULL_CONDITIONAL_CHECK_PATTERN = new TokenPattern()
			.alternative(NULL_CONDITIONAL_BEFORE_EQUALS,
					NULL_CONDITIONAL_AFTER_EQUALS,
					NULL_CONDITIONAL_BEFORE_NOT_EQUALS,
					NULL_CONDITIONAL_AFTER_NOT_EQUALS);

	/**
	 * A TokenPattern that matches against a C#-specific case where it is
	 * checked if an identifier is not null.
	 */
	private static final TokenPattern IS_NOT_NULL_CHECK_PATTERN = new TokenPattern()
			.alternative(
					new TokenPattern().sequence(ETokenType.IDENTIFIER).group(1)
							.sequence(ETokenType.IS, ETokenType.NOT)
							.alternative(ETokenType.NULL,
									ETokenType.NULL_LITERAL),
					new TokenPattern()
							.alternative(ETokenType.NULL,
									ETokenType.NULL_LITERAL)
							.sequence(ETokenType.IS, ETokenType.NOT)
							.sequence(ETokenType.IDENTIFIER).group(1));

	/**
	 * A TokenPattern matching C#-specific null checks.
	 */
	private static final TokenPattern CS_SPECIFIC_NULL_CHECK_PATTERN = new TokenPattern()
			.alternative(NULL_CONDITIONAL_CHECK_PATTERN,
					IS_NOT_NULL_CHECK_PATTERN);

	/**
	 * Creates a new CS condition heuristic. As C# is not a case-insensitive
	 * language, we do not need to set the default constant true and false
	 * types.
	 */
	public CsConditionHeuristic(IDefUseHeuristic defUseHeuristic) {
		super(defUseHeuristic, ETokenType.IS, Set.of(ETokenType.IS),
				new HashSet<>());
	}

	/**
	 * In addition to the information of the {@link CLikeConditionHeuristic}, we
	 * add C#-specific null checks as well. Currently we handle null conditional
	 * operator checks and "is not null" checks.
	 */
	@Override
	protected void addSpecialNullCheckInformation(ConditionTreeNode node,
			Condition condition) {
		// Only the first match in the node's tokens is used. Any further null checks in the same
		// node are ignored.
		TokenPatternMatch match = CS_SPECIFIC_NULL_CHECK_PATTERN
				.findFirstMatch(node.getTokens());
		if (match == null) {
			return;
		}
		String variableName;
		PairList<String, Boolean> relevantBranchInfo;
		// Group 0 comes from "== null" forms. For "a?.b == null" the no-branch proves a non-null,
		// while the yes-branch proves nothing about a. Group 1 comes from "!=" and "is not" forms,
		// which prove a non-null in the yes-branch.
		if (match.hasGroup(0)) {
			variableName = match.groupString(0);
			relevantBranchInfo = condition.getNoBranchInfo();
		} else {
			variableName = match.groupString(1);
			relevantBranchInfo = condition.getYesBranchInfo();
		}
		if (isUnknown(variableName)) {
			return;
		}
		relevantBranchInfo.add(variableName, false);
		condition.getNullCheckedVariables().add(variableName);
	}

	/**
	 * Merges the children conditions using the merge function and removes any
	 * duplicates in the yes-information.
	 */
	@Override
	protected @NonNull Condition mergeAndCondition(ConditionTreeNode node) {
		List<Condition> childrenConditions = createConditions(
				node.getChildren());
		// The no-branch of an AND only learns facts that every clause states. The yes-branch
		// learns the union of the clauses' facts.
		Condition mergedCondition = merge(childrenConditions);
		extractCommonInformation(childrenConditions,
				mergedCondition.getNoBranchInfo());
		removeDuplicateEntries(mergedCondition.getYesBranchInfo());
		return mergedCondition;
	}

	/**
	 * Merges the children conditions using the merge function and removes any
	 * duplicates in the no-information.
	 */
	@Override
	protected @NonNull Condition mergeOrCondition(ConditionTreeNode node) {
		List<Condition> childrenConditions = createConditions(
				node.getChildren());
		// The yes-branch of an OR only learns facts that every clause states. The no-branch learns
		// the union of the clauses' facts.
		Condition mergedCondition = merge(childrenConditions);
		extractCommonInformation(childrenConditions,
				mergedCondition.getYesBranchInfo());
		removeDuplicateEntries(mergedCondition.getNoBranchInfo());
		return mergedCondition;
	}

	/**
	 * For an AND condition we only know that the one entry of the other clauses
	 * which are true, must also be true for the AND expression. Even for the
	 * entries of the other clauses that are false, we don't know that they must
	 * be false. For an OR condition we only know that the one entry of the
	 * other clauses which are false, must also be false for the OR expression.
	 * Even for the entries of the other clauses that are true, we don't know
	 * that they must be true.
	 * 
	 * This method extracts these elements from the branch information of the
	 * merged condition. In particular, it iterates over the branch information
	 * and counts how often the entries are described for the different mapped
	 * values. If the entry was seen in every single clause, then we know it
	 * must be true/false for the merged clause. If an entry occurs multiple
	 * times, but not every time and sometimes true and sometimes false, then we
	 * know only that the entries occurs multiple times, without knowing the
	 * value.
	 */
	private static void extractCommonInformation(
			List<Condition> childrenConditions,
			PairList<String, Boolean> branchInfo) {
		Map<String, Pair<Integer, Boolean>> commonInfoEntries = new HashMap<>();
		// Each entry adds one to its variable's count when it repeats the first value seen, and
		// subtracts one when it contradicts it. Example with three clauses: (a,false) three times
		// and (b,false) once gives a=3, which is kept, and b=1, which is dropped. (a,true)
		// followed by (a,false) gives 0.
		for (Pair<String, Boolean> info : branchInfo) {
			String variableName = info.getFirst();
			Pair<Integer, Boolean> commonVariableValue = commonInfoEntries
					.get(variableName);
			if (commonVariableValue == null) {
				commonInfoEntries.put(variableName,
						new Pair<>(1, info.getSecond()));
			} else if (commonVariableValue.getSecond() == info.getSecond()) {
				commonVariableValue
						.setFirst(commonVariableValue.getFirst() + 1);
			} else {
				commonVariableValue
						.setFirst(commonVariableValue.getFirst() - 1);
			}
		}
		// The branch info is rebuilt in HashMap order, so the original entry order is lost.
		branchInfo.clear();
		for (Map.Entry<String, Pair<Integer, Boolean>> entry : commonInfoEntries
				.entrySet()) {
			// only if the variable is present in every clause, we can know that
			// it is true/false
			if (entry.getValue().getFirst() == childrenConditions.size()) {
				// The stored value is the first one seen for the variable.
				branchInfo.add(entry.getKey(), entry.getValue().getSecond());
			}
		}
	}

	/**
	 * Collapses pairs that are equal under Pair equality. The resulting order follows the set, not
	 * the input.
	 */
	private static void removeDuplicateEntries(
			PairList<String, Boolean> branchInfo) {
		Set<Pair<String, Boolean>> information = branchInfo.stream()
				.collect(Collectors.toSet());
		branchInfo.clear();
		for (Pair<String, Boolean> entry : information) {
			branchInfo.add(entry);
		}
	}
}
