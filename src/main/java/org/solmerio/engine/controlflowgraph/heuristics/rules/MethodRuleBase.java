package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;

/** Appends a node that declares the method's parameters, then the nodes of its body. */
public abstract class MethodRuleBase implements IControlFlowRule {

	@Override
	public int apply(List<ShallowEntity> entities, DataFlowContext context) {
		ShallowEntity method = entities.get(0);
		List<IToken> parameterTokens = extractParameterListTokens(method);
		ControlFlowNode parameterNode = new ControlFlowNode(parameterTokens,
				context.getDefUseHeuristic().parseParameters(parameterTokens, method));
		context.appendNode(parameterNode);
		ControlFlowNode last = insertAdditionalInitializerNodes(parameterNode, entities, context);
		if (last != parameterNode) {
			context.takeOpenEnds();
			context.addOpenEnd(last, null);
		}
		context.processEntities(method.getChildren());
		return 1;
	}

	/** Returns the tokens of the parameter list, without parentheses. */
	protected abstract List<IToken> extractParameterListTokens(ShallowEntity entity);

	/**
	 * Inserts nodes between the parameters and the body (linked behind the
	 * parameter node) and returns the last; none by default.
	 */
	protected ControlFlowNode insertAdditionalInitializerNodes(ControlFlowNode parameterNode,
			List<ShallowEntity> entities, DataFlowContext context) {
		return parameterNode;
	}
}
