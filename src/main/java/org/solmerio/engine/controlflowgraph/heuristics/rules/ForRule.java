/*
 * Builds the nodes of a for loop from the tokens in its parentheses, picking one of three head
 * shapes. The head is scanned once at top nesting level for semicolons and for the first separator
 * token. Two or more semicolons give init, condition and update. Otherwise a separator gives a
 * declaration and a collection. Otherwise the whole head is the condition. The body is then
 * processed between enterBreakable and leaveBreakable, and its open ends run back to loopBack.
 */
package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.NestingAwareTokenIterator;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;

/**
 * Builds a for loop: "init; condition; update" or, if a top-level token
 * matches the separator, "declaration separator collection".
 */
public class ForRule implements IControlFlowRule {

	/** Matches the token between loop variable and collection. */
	private final Predicate<IToken> separator;

	/** Constructor for a separator token type. */
	public ForRule(ETokenType separatorType) {
		this(token -> token.getType() == separatorType);
	}

	/** Constructor. */
	public ForRule(Predicate<IToken> separator) {
		this.separator = separator;
	}

	@Override
	public int apply(List<ShallowEntity> entities, DataFlowContext context) {
		ShallowEntity loop = entities.get(0);
		List<IToken> head = IControlFlowRule.getParenthesizedTokens(loop);
		List<Integer> semicolons = new ArrayList<>();
		// -1 means no separator; only the first top-level match is kept.
		int separatorIndex = -1;
		NestingAwareTokenIterator iterator = new NestingAwareTokenIterator(head, 0,
				TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES, TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES);
		while (iterator.hasNext()) {
			IToken token = iterator.next();
			// Tokens inside nested brackets are skipped, so a semicolon or separator inside a call
			// or lambda does not split the head.
			if (!iterator.isTopLevel()) {
				continue;
			}
			if (token.getType() == ETokenType.SEMICOLON) {
				semicolons.add(iterator.getCurrentIndex());
			} else if (separatorIndex == -1 && separator.test(token)) {
				separatorIndex = iterator.getCurrentIndex();
			}
		}

		ControlFlowNode conditionNode;
		ControlFlowNode loopBack;
		boolean exitsByCondition = true;
		// For "int i = 0; i < n; i++" the semicolons sit at 4 and 8, so init is tokens 0..3,
		// condition 5..7 and update 9..10.
		if (semicolons.size() >= 2) {
			List<IToken> init = head.subList(0, semicolons.get(0));
			List<IToken> condition = head.subList(semicolons.get(0) + 1, semicolons.get(1));
			List<IToken> update = head.subList(semicolons.get(1) + 1, head.size());
			if (!init.isEmpty()) {
				context.appendNode(init, true);
			}
			conditionNode = context.appendConditionNode(condition);
			// An empty condition, as in "for (;;)", gives no false edge at 208, so the loop is
			// left only by jumping out of the body.
			exitsByCondition = !condition.isEmpty();
			loopBack = conditionNode;
			if (!update.isEmpty()) {
				// The update node is not appended to the flow. It is reached only through loopBack
				// from the body's ends, and it leads on to the condition.
				loopBack = new ControlFlowNode(update, context.getDefUseHeuristic().parseStatement(update));
				ControlFlowNode.link(loopBack, conditionNode);
			}
		} else if (separatorIndex != -1) {
			// The collection is appended before the condition node, so it is evaluated once ahead
			// of the loop. For "String s : list" the separator index is 2, the collection is
			// "list" and the declaration is "String s".
			context.appendNode(head.subList(separatorIndex + 1, head.size()), true);
			List<IToken> declaration = head.subList(0, separatorIndex);
			conditionNode = context.appendConditionNode(declaration);
			VariableReadWriteInfo declared = context.getDefUseHeuristic().parseStatement(declaration);
			// Copying the declarations and writes makes each pass through the condition count as
			// assigning the loop variable.
			conditionNode.getReadWriteInfo().getDeclarations().addAll(declared.getDeclarations());
			conditionNode.getReadWriteInfo().getWrites().addAll(declared.getWrites());
			loopBack = conditionNode;
		} else {
			// Reached with at most one top-level semicolon and no separator.
			conditionNode = context.appendConditionNode(head);
			loopBack = conditionNode;
		}

		context.takeOpenEnds();
		context.addOpenEnd(conditionNode, true);
		context.enterBreakable(loopBack);
		context.processEntities(loop.getChildren());
		context.linkOpenEndsTo(loopBack);
		if (exitsByCondition) {
			context.addOpenEnd(conditionNode, false);
		}
		context.leaveBreakable();
		return 1;
	}
}
