package org.solmerio.lib.simulink.model;

/** An object defined in a model (e.g. a parameter of the model's dictionary), described by its parameters. */
public class SimulinkObject extends ParameterizedElement {
	// only parameters
}
