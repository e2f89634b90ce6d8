package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;

/** Leaves an entity without effect out of the control flow graph. */
public class IgnoreRule implements IControlFlowRule {

	@Override
	public int apply(List<ShallowEntity> entities, DataFlowContext context) {
		return 1;
	}
}
