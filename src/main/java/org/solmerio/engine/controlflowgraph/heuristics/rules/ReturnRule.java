package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;

/** Appends a node for a statement that ends the executable (return, throw, exit) and links it to the exit. */
public class ReturnRule implements IControlFlowRule {

	@Override
	public int apply(List<ShallowEntity> entities, DataFlowContext context) {
		context.appendNode(entities.get(0).includedTokens(), true);
		context.linkOpenEndsTo(context.getGraph().getExitNode());
		return 1;
	}
}
