package org.solmerio.lib.simulink.model.stateflow;

import org.solmerio.lib.simulink.model.ParameterizedElement;
import org.solmerio.lib.simulink.model.SimulinkBlock;

/**
 * A Stateflow chart. The chart of a chart block has the block as parent and its id as qualified name. A chart that
 * shows the contents of a state (a sub-chart, MATLAB function or truth table) has this state as parent and shares its
 * nodes and transitions.
 */
public class StateflowChart extends StateflowElementContainerBase {

	/** The chart block or the state whose contents the chart shows. */
	private final ParameterizedElement parent;

	/** The state whose contents the chart shows or <code>null</code>. */
	private final StateflowState viewedState;

	/** Creates the chart of a chart block. */
	public StateflowChart(SimulinkBlock block) {
		this.parent = block;
		this.viewedState = null;
	}

	/** Creates the chart showing the contents of the state. */
	/* package */ StateflowChart(StateflowState state) {
		this.parent = state;
		this.viewedState = state;
	}

	/** Returns the chart block or the state whose contents the chart shows. */
	public ParameterizedElement getParent() {
		return parent;
	}

	/** Returns the name of the chart. */
	public String getName() {
		if (viewedState != null) {
			return viewedState.getName();
		}
		return ((SimulinkBlock) parent).getName();
	}

	@Override
	public java.util.List<StateflowNodeBase> getNodes() {
		if (viewedState != null) {
			return viewedState.getNodes();
		}
		return super.getNodes();
	}

	@Override
	public java.util.List<StateflowTransition> getTransitions() {
		if (viewedState != null) {
			return viewedState.getTransitions();
		}
		return super.getTransitions();
	}

	@Override
	public String buildQualifiedName() {
		if (viewedState != null) {
			return viewedState.buildQualifiedName();
		}
		return ((SimulinkBlock) parent).getId();
	}

	@Override
	public String toString() {
		return buildQualifiedName();
	}
}
