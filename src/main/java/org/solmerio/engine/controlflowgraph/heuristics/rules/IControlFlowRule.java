package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;

/** Turns a shallow entity (and possibly siblings that follow it) into nodes of the control flow graph. */
public interface IControlFlowRule {

	/**
	 * Appends the nodes for entities.get(0) to the flow of the context and
	 * returns the number of entities consumed (at least 1).
	 */
	int apply(List<ShallowEntity> entities, DataFlowContext context);

	/** Returns the tokens within the first pair of parentheses of the entity's own start tokens. */
	static List<IToken> getParenthesizedTokens(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		int open = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN);
		if (open == -1) {
			return List.of();
		}
		int close = TokenStreamUtils.findMatchingClosingToken(tokens, open + 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
		return tokens.subList(open + 1, close == -1 ? tokens.size() : close);
	}
}
