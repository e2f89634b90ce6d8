package org.solmerio.lib.simulink.builder;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/** A data dictionary entry of type `Simulink.Bus`: a bus type with the names of its elements (signals). */
@IndexValueClass
public class SimulinkBus implements ISimulinkDataDictionaryEntry {

	private static final long serialVersionUID = 1L;

	/** The name of the bus type. */
	private final String name;

	/** The names of the elements, in the order of the dictionary. */
	private final ArrayList<String> elementNames;

	/** Constructor. */
	public SimulinkBus(String name, List<String> elementNames) {
		this.name = name;
		this.elementNames = new ArrayList<>(elementNames);
	}

	@Override
	public String getEntryType() {
		return "Simulink.Bus";
	}

	@Override
	public String getDataType() {
		return "Bus: " + name;
	}

	@Override
	public String getName() {
		return name;
	}

	/** Returns the names of the elements. */
	public List<String> getElementNames() {
		return new ArrayList<>(elementNames);
	}

	@Override
	public String toString() {
		return getEntryType() + " " + name;
	}
}
