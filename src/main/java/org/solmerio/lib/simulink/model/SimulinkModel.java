package org.solmerio.lib.simulink.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.simulink.builder.SimulinkModelWorkspace;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;

/**
 * A Simulink model (or library). The model is the root block of its block hierarchy; its name is the name of the
 * model.
 */
public class SimulinkModel extends SimulinkBlock {

	/** The entries of the model workspace. */
	public SimulinkModelWorkspace modelWorkspace = SimulinkModelWorkspace.EMPTY_MODEL_WORKSPACE;

	/** Whether the model is a library. */
	private final boolean isLibrary;

	/** The objects defined in the model (e.g. the parameters of its dictionary). */
	private final List<SimulinkObject> objects = new ArrayList<>();

	/** The Stateflow machine of the model or <code>null</code> if it has no charts. */
	private StateflowMachine stateflowMachine;

	/** Constructor. */
	public SimulinkModel(boolean isLibrary) {
		this.isLibrary = isLibrary;
	}

	/** Returns whether the model is a library. */
	public boolean isLibrary() {
		return isLibrary;
	}

	/** Adds an object defined in the model. */
	public void addObject(SimulinkObject object) {
		objects.add(object);
	}

	/** Returns the objects defined in the model. */
	public List<SimulinkObject> getObjects() {
		return Collections.unmodifiableList(objects);
	}

	/** Returns the Stateflow machine or <code>null</code> if the model has no charts. */
	public StateflowMachine getStateflowMachine() {
		return stateflowMachine;
	}

	/** Sets the Stateflow machine. */
	public void setStateflowMachine(StateflowMachine stateflowMachine) {
		this.stateflowMachine = stateflowMachine;
	}
}
