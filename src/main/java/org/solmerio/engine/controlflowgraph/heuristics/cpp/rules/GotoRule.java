package org.solmerio.engine.controlflowgraph.heuristics.cpp.rules;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;

/** Appends a node for "goto label;" that jumps to the statement with that label instead of the next one. */
public class GotoRule implements IControlFlowRule {

	@Override
	public int apply(List<ShallowEntity> entities, DataFlowContext context) {
		List<IToken> tokens = entities.get(0).includedTokens();
		ControlFlowNode node = context.appendNode(tokens, false);
		context.takeOpenEnds();
		if (tokens.size() > 1) {
			context.addGoto(node, tokens.get(1).getText());
		}
		return 1;
	}
}
