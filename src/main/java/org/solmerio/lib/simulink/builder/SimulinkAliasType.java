package org.solmerio.lib.simulink.builder;

import org.solmerio.lib.commons.test.IndexValueClass;

/** A data dictionary entry of type `Simulink.AliasType`: a alias type (the data type is the base type). */
@IndexValueClass
public class SimulinkAliasType implements ISimulinkDataDictionaryEntry {

	private static final long serialVersionUID = 1L;

	/** The name of the entry. */
	private final String name;

	/** The data type. */
	private final String dataType;

	/** Constructor. */
	public SimulinkAliasType(String name, String dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	@Override
	public String getEntryType() {
		return "Simulink.AliasType";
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
