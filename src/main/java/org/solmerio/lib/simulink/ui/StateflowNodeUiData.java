package org.solmerio.lib.simulink.ui;

import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;

/** The UI data of the contents of a Stateflow node (e.g. a state or a Simulink function): its nodes and transitions. */
public class StateflowNodeUiData extends SimulinkChartUiData {

	/** Constructor. */
	public StateflowNodeUiData(StateflowNodeBase node) {
		super("node", node.buildQualifiedName(), node.getName(), node);
	}
}
