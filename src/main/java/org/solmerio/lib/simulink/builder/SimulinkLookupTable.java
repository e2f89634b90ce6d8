package org.solmerio.lib.simulink.builder;

import org.solmerio.lib.commons.test.IndexValueClass;

/** A data dictionary entry of type `Simulink.LookupTable`: a lookup table (the data type is the one of the table). */
@IndexValueClass
public class SimulinkLookupTable implements ISimulinkDataDictionaryEntry {

	private static final long serialVersionUID = 1L;

	/** The name of the entry. */
	private final String name;

	/** The data type. */
	private final String dataType;

	/** Constructor. */
	public SimulinkLookupTable(String name, String dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	@Override
	public String getEntryType() {
		return "Simulink.LookupTable";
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
