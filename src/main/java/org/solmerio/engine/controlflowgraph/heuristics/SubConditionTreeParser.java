/*
 * Builds a ConditionTreeNode tree from a condition's tokens by splitting at top-level boolean
 * operators, with the injected mapper deciding which token is which operator and the two
 * parenthesis token types marking nesting. parse hands off to parseExpression, which normalizes
 * the tokens, splits them into operands and operators, and recurses into each operand through
 * parseBinaryOperatorExpression. Operands with no top-level split become leaf nodes or chains of
 * NOT nodes.
 */
package org.solmerio.engine.controlflowgraph.heuristics;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.NestingAwareTokenIterator;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.sourcecode.coverage.volume.condition.Condition;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class SubConditionTreeParser {

	/**
	 * Callers are handed the full token list plus an index; a null result is treated as "no
	 * operator at this token".
	 */
	public interface IOperatorMapper {
		ConditionTreeNode.EOperator getOperator(List<IToken> tokens, int index);
	}

	private final IOperatorMapper mapper;
	private final ETokenType openingParenthesisToken;
	private final ETokenType closingParenthesisToken;

	public SubConditionTreeParser(IOperatorMapper mapper, ETokenType openingParenthesisToken,
			ETokenType closingParenthesisToken) {
		this.mapper = mapper;
		this.openingParenthesisToken = openingParenthesisToken;
		this.closingParenthesisToken = closingParenthesisToken;
	}

	public ConditionTreeNode parse(List<IToken> originalTokens) {
		return parseExpression(originalTokens);
	}

	protected static List<IToken> cleanUpTokens(List<IToken> originalTokens) {
		Condition condition = new Condition(originalTokens).cleanupAllParentheses();
		return condition.getTokens();
	}

	/**
	 * Get the number of OR operations on nesting level 0. This is necessary for
	 * correct nesting of condition graph elements.
	 */
	private int getNumberOfTopLevelOrOperators(List<IToken> tokens) {
		int numberOfTopLevelOrOperators = 0;
		// The mapper is queried for every token, nested or not; only top-level ORs are counted.
		NestingAwareTokenIterator iterator = createNestingAwareTokenIterator(tokens);
		while (iterator.hasNext()) {
			iterator.next();
			ConditionTreeNode.EOperator operator = mapper.getOperator(tokens, iterator.getCurrentIndex());
			if (iterator.isTopLevel() && operator == ConditionTreeNode.EOperator.OR) {
				numberOfTopLevelOrOperators++;
			}
		}
		return numberOfTopLevelOrOperators;
	}

	private NestingAwareTokenIterator createNestingAwareTokenIterator(List<IToken> tokens) {
		return new NestingAwareTokenIterator(tokens, 0, Collections.singletonList(openingParenthesisToken),
				Collections.singletonList(closingParenthesisToken));
	}

	protected ConditionTreeNode parseExpression(List<IToken> tokens) {
		// Normalizing first keeps the counted ORs and the split indices below consistent with the
		// same list.
		tokens = cleanUpTokens(tokens);
		int numberOfTopLevelOrOperators = getNumberOfTopLevelOrOperators(tokens);

		List<ConditionTreeNode.EOperator> operators = new ArrayList<>();
		List<List<IToken>> subExpressions = new ArrayList<>();

		int start = 0;
		NestingAwareTokenIterator iterator = createNestingAwareTokenIterator(tokens);
		while (iterator.hasNext()) {
			iterator.next();
			ConditionTreeNode.EOperator operator = mapper.getOperator(tokens, iterator.getCurrentIndex());

			// OR always splits at top level; the counter tracks how many ORs remain to the right.
			if (iterator.isTopLevel() && operator == ConditionTreeNode.EOperator.OR) {
				numberOfTopLevelOrOperators--;
				operators.add(operator);
				subExpressions.add(tokens.subList(start, iterator.getCurrentIndex()));
				start = iterator.getCurrentIndex() + 1;
			} else if (iterator.isTopLevel() && operator != null && operator != ConditionTreeNode.EOperator.NOT
					&& numberOfTopLevelOrOperators <= 0) {
				operators.add(operator);
				subExpressions.add(tokens.subList(start, iterator.getCurrentIndex()));
				start = iterator.getCurrentIndex() + 1;
			}
		}

		// No split happened, so the whole list is one operand.
		if (start == 0) {
			return parseNonBinaryExpression(tokens);
		}

		// The operand after the last split operator, giving one more operand than operators.
		subExpressions.add(tokens.subList(start, tokens.size()));
		return parseBinaryOperatorExpression(operators, subExpressions);
	}

	private ConditionTreeNode parseBinaryOperatorExpression(List<ConditionTreeNode.EOperator> operators,
															List<List<IToken>> subExpressions) {
		ConditionTreeNode root = new ConditionTreeNode();
		root.setOperator(operators.get(0));

		ConditionTreeNode currentNode = root;
		for (int i = 0; i < operators.size(); i++) {
			ConditionTreeNode child = parseExpression(subExpressions.get(i));
			ConditionTreeNode.EOperator operator = operators.get(i);

			// A repeated operator adds a sibling; a different one nests a new node under the
			// current one. Continuing the example gives OR(a && b, AND(c, d)).
			if (operator == currentNode.getOperator()) {
				currentNode.addChild(child);
			} else {
				ConditionTreeNode operatorNode = new ConditionTreeNode();
				operatorNode.setOperator(operator);

				operatorNode.addChild(child);
				currentNode.addChild(operatorNode);
				currentNode = operatorNode;
			}
		}

		// The final operand always attaches to the deepest node created.
		currentNode.addChild(parseExpression(CollectionUtils.getLast(subExpressions)));
		return root;
	}

	private ConditionTreeNode parseNonBinaryExpression(List<IToken> tokens) {
		tokens = cleanUpTokens(tokens);

		if (TokenStreamUtils.startsWith(tokens, ETokenType.NOT)) {
			return parseNotExpression(tokens);
		}

		ConditionTreeNode node = new ConditionTreeNode();
		node.appendTokens(tokens);
		return node;
	}

	private ConditionTreeNode parseNotExpression(List<IToken> tokens) {
		ConditionTreeNode root = new ConditionTreeNode();
		root.setOperator(ConditionTreeNode.EOperator.NOT);

		ConditionTreeNode currentNode = root;
		// Each further leading NOT nests another NOT node; the first non-NOT token starts the
		// operand, which is parsed recursively. If every token is NOT, the chain ends without an
		// operand.
		for (int i = 1; i < tokens.size(); i++) {
			if (tokens.get(i).getType() != ETokenType.NOT) {
				ConditionTreeNode node = parseExpression(cleanUpTokens(tokens.subList(i, tokens.size())));
				currentNode.addChild(node);
				break;
			}

			ConditionTreeNode child = new ConditionTreeNode();
			child.setOperator(ConditionTreeNode.EOperator.NOT);
			currentNode.addChild(child);
			currentNode = child;
		}
		return root;
	}

}
