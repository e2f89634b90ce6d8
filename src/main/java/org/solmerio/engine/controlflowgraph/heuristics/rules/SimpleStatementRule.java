package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;

/** Appends one node for all tokens of the entity. */
public class SimpleStatementRule implements IControlFlowRule {

	/** Whether the variables read and written are determined. */
	private final boolean analyzeVariables;

	/** Constructor. */
	public SimpleStatementRule(boolean analyzeVariables) {
		this.analyzeVariables = analyzeVariables;
	}

	@Override
	public int apply(List<ShallowEntity> entities, DataFlowContext context) {
		context.appendNode(entities.get(0).includedTokens(), analyzeVariables);
		return 1;
	}
}
