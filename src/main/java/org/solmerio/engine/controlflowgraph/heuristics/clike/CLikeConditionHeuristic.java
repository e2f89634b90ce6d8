package org.solmerio.engine.controlflowgraph.heuristics.clike;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.controlflowgraph.Condition;
import org.solmerio.engine.controlflowgraph.heuristics.ConditionTreeNode;
import org.solmerio.engine.controlflowgraph.heuristics.IDefUseHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.SubConditionTreeParser;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Learns from a condition of a C-like language which variables are null or not
 * null in its yes- and no-branch. The condition is split at &&, || and ! into a
 * tree; each operand is matched against a null check pattern (group 0: the
 * variable is null if the operand holds, group 1: it is not null).
 */
public class CLikeConditionHeuristic implements Function<List<IToken>, Condition> {

	/** Operators comparing for equality with null. */
	protected static final Set<ETokenType> nullCheckOperators = EnumSet.of(ETokenType.EQEQ);

	/** Operators comparing for inequality with null. */
	protected static final Set<ETokenType> notNullCheckOperators = EnumSet.of(ETokenType.NOTEQ);

	/** Returns a pattern matching an identifier as the given group. */
	protected static final Function<Integer, TokenPattern> IDENTIFIER_MATCHING_PATTERN_IN_GROUP = group -> new TokenPattern()
			.sequence(ETokenType.IDENTIFIER).group(group);

	/**
	 * Returns the default null check: "x OP null", "null OP x" with an equality
	 * operator (group 0) or an inequality operator (group 1).
	 */
	private static TokenPattern createNullCheckPattern(Set<ETokenType> equalityOperators) {
		return new TokenPattern().beginningOfStream().alternative(
				new TokenPattern().sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(0), equalityOperators)
						.alternative(ETokenType.NULL, ETokenType.NULL_LITERAL),
				new TokenPattern().alternative(ETokenType.NULL, ETokenType.NULL_LITERAL).sequence(equalityOperators,
						IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(0)),
				new TokenPattern().sequence(IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(1), notNullCheckOperators)
						.alternative(ETokenType.NULL, ETokenType.NULL_LITERAL),
				new TokenPattern().alternative(ETokenType.NULL, ETokenType.NULL_LITERAL).sequence(notNullCheckOperators,
						IDENTIFIER_MATCHING_PATTERN_IN_GROUP.apply(1)))
				.endOfStream();
	}

	/** Operators of the condition tree. */
	private static final SubConditionTreeParser.IOperatorMapper OPERATOR_MAPPER = (tokens, index) -> switch (tokens
			.get(index).getType()) {
	case ANDAND -> ConditionTreeNode.EOperator.AND;
	case OROR -> ConditionTreeNode.EOperator.OR;
	case NOT -> ConditionTreeNode.EOperator.NOT;
	default -> null;
	};

	private final IDefUseHeuristic defUseHeuristic;

	private final TokenPattern nullCheckPattern;

	/** The type check operator ("x instanceof T"): x is not null if it holds. */
	private final ETokenType instanceofOperator;

	/** Texts of constants that are no variables, e.g. TRUE and FALSE macros. */
	private final Set<String> constantTexts;

	private final SubConditionTreeParser parser = new SubConditionTreeParser(OPERATOR_MAPPER, ETokenType.LPAREN,
			ETokenType.RPAREN);

	/** Constructor with the constants TRUE and FALSE. */
	public CLikeConditionHeuristic(IDefUseHeuristic defUseHeuristic, TokenPattern nullCheckPattern,
			ETokenType instanceofOperator) {
		this(defUseHeuristic, nullCheckPattern, instanceofOperator, Set.of("TRUE", "FALSE"));
	}

	/**
	 * Constructor with the default null check pattern, where the given
	 * operators compare with null like == (e.g. "x is null").
	 */
	public CLikeConditionHeuristic(IDefUseHeuristic defUseHeuristic, ETokenType instanceofOperator,
			Set<ETokenType> additionalNullCheckOperators, Set<String> constantTexts) {
		this(defUseHeuristic, createNullCheckPattern(union(nullCheckOperators, additionalNullCheckOperators)),
				instanceofOperator, constantTexts);
	}

	private CLikeConditionHeuristic(IDefUseHeuristic defUseHeuristic, TokenPattern nullCheckPattern,
			ETokenType instanceofOperator, Set<String> constantTexts) {
		this.defUseHeuristic = defUseHeuristic;
		this.nullCheckPattern = nullCheckPattern;
		this.instanceofOperator = instanceofOperator;
		this.constantTexts = constantTexts;
	}

	private static Set<ETokenType> union(Set<ETokenType> first, Set<ETokenType> second) {
		Set<ETokenType> result = EnumSet.noneOf(ETokenType.class);
		result.addAll(first);
		result.addAll(second);
		return result;
	}

	/** Returns what the condition tokens tell about null in their branches. */
	@Override
	public Condition apply(List<IToken> conditionTokens) {
		List<IToken> filtered = filter(conditionTokens);
		Condition condition = filtered.isEmpty() ? new Condition(conditionTokens)
				: createCondition(parser.parse(filtered));
		Condition result = new Condition(conditionTokens);
		result.getYesBranchInfo().addAll(condition.getYesBranchInfo());
		result.getNoBranchInfo().addAll(condition.getNoBranchInfo());
		result.getNullCheckedVariables().addAll(condition.getNullCheckedVariables());
		return result;
	}

	/** Returns the tokens the condition is parsed from; comments are dropped. */
	protected List<IToken> filter(List<IToken> input) {
		return input.stream().filter(token -> token.getType().getTokenClass() != ETokenClass.COMMENT).toList();
	}

	/** Whether the name is no variable declared so far, or a constant. */
	protected boolean isUnknown(String variable) {
		return constantTexts.contains(variable) || !defUseHeuristic.isKnownVariableName(variable);
	}

	/** Returns the condition of the (sub)tree. */
	protected @NonNull Condition createCondition(ConditionTreeNode node) {
		if (node.getOperator() == null) {
			return createOperandCondition(node);
		}
		switch (node.getOperator()) {
		case AND:
			return mergeAndCondition(node);
		case OR:
			return mergeOrCondition(node);
		default:
			if (node.getChildren().isEmpty()) {
				return new Condition(node.getTokens());
			}
			return createCondition(node.getChildren().get(0)).negate();
		}
	}

	/** Returns the conditions of the nodes. */
	protected List<Condition> createConditions(List<ConditionTreeNode> nodes) {
		List<Condition> result = new ArrayList<>();
		for (ConditionTreeNode node : nodes) {
			result.add(createCondition(node));
		}
		return result;
	}

	/** Returns a condition holding all branch information of the conditions. */
	protected static Condition merge(List<Condition> conditions) {
		List<IToken> tokens = new ArrayList<>();
		conditions.forEach(condition -> tokens.addAll(condition.getTokens()));
		Condition merged = new Condition(tokens);
		for (Condition condition : conditions) {
			merged.getYesBranchInfo().addAll(condition.getYesBranchInfo());
			merged.getNoBranchInfo().addAll(condition.getNoBranchInfo());
			merged.getNullCheckedVariables().addAll(condition.getNullCheckedVariables());
		}
		return merged;
	}

	/**
	 * If all clauses hold, what each tells holds; if the conjunction does not
	 * hold, only what all clauses tell for their no-branch.
	 */
	protected @NonNull Condition mergeAndCondition(ConditionTreeNode node) {
		List<Condition> children = createConditions(node.getChildren());
		Condition merged = merge(children);
		retainCommon(merged.getNoBranchInfo(), children, false);
		return merged;
	}

	/**
	 * If the disjunction holds, only what all clauses tell for their
	 * yes-branch; if it does not hold, what each tells for its no-branch.
	 */
	protected @NonNull Condition mergeOrCondition(ConditionTreeNode node) {
		List<Condition> children = createConditions(node.getChildren());
		Condition merged = merge(children);
		retainCommon(merged.getYesBranchInfo(), children, true);
		return merged;
	}

	/** Keeps the entries of the branch information that every child has in the same branch. */
	private static void retainCommon(PairList<String, Boolean> branchInfo, List<Condition> children,
			boolean yesBranch) {
		branchInfo.removeIf((variable, isNull) -> !children.stream()
				.allMatch(child -> contains(yesBranch ? child.getYesBranchInfo() : child.getNoBranchInfo(),
						variable, isNull)));
		PairList<String, Boolean> unique = new PairList<>();
		branchInfo.forEach((variable, isNull) -> {
			if (!contains(unique, variable, isNull)) {
				unique.add(variable, isNull);
			}
		});
		branchInfo.clear();
		branchInfo.addAll(unique);
	}

	private static boolean contains(PairList<String, Boolean> info, String variable, Boolean isNull) {
		for (Pair<String, Boolean> entry : info) {
			if (entry.getFirst().equals(variable) && entry.getSecond().equals(isNull)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the condition of an operand: a null check, a type check or neither. */
	private Condition createOperandCondition(ConditionTreeNode node) {
		Condition condition = new Condition(node.getTokens());
		List<IToken> tokens = node.getTokens();
		TokenPatternMatch match = nullCheckPattern.findFirstMatch(tokens);
		if (match != null) {
			boolean isNullCheck = match.hasGroup(0);
			String variable = match.groupString(isNullCheck ? 0 : 1);
			if (!isUnknown(variable)) {
				condition.getYesBranchInfo().add(variable, isNullCheck);
				condition.getNoBranchInfo().add(variable, !isNullCheck);
				condition.getNullCheckedVariables().add(variable);
			}
		} else if (tokens.size() >= 3 && tokens.get(0).getType() == ETokenType.IDENTIFIER
				&& tokens.get(1).getType() == instanceofOperator && !EnumSet
						.of(ETokenType.NULL, ETokenType.NULL_LITERAL, ETokenType.NOT).contains(tokens.get(2).getType())
				&& !isUnknown(tokens.get(0).getText())) {
			condition.getYesBranchInfo().add(tokens.get(0).getText(), false);
		}
		addSpecialNullCheckInformation(node, condition);
		return condition;
	}

	/** Adds language specific null checks of the operand; none by default. */
	protected void addSpecialNullCheckInformation(ConditionTreeNode node, Condition condition) {
		// nothing by default
	}
}
