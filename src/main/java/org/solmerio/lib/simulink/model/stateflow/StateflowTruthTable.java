package org.solmerio.lib.simulink.model.stateflow;

/** A truth table of a Stateflow chart: a function state whose behaviour is given by a table. */
public class StateflowTruthTable extends StateflowState {
	// behaves like a state
}
