package org.solmerio.lib.simulink.builder;

import org.solmerio.lib.commons.test.IndexValueClass;

/** A data dictionary entry of type `Simulink.Signal`: a signal. */
@IndexValueClass
public class SimulinkSignal implements ISimulinkDataDictionaryEntry {

	private static final long serialVersionUID = 1L;

	/** The name of the entry. */
	private final String name;

	/** The data type. */
	private final String dataType;

	/** Constructor. */
	public SimulinkSignal(String name, String dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	@Override
	public String getEntryType() {
		return "Simulink.Signal";
	}

	@Override
	public String getDataType() {
		return dataType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return getEntryType() + " " + name;
	}
}
