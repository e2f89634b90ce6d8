package org.solmerio.lib.simulink.model.stateflow;

/** A junction of a Stateflow chart; junctions have no name. */
public class StateflowJunction extends StateflowNodeBase {

	@Override
	public String getName() {
		return null;
	}
}
