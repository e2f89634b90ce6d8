package org.solmerio.lib.simulink.builder;

/** A generic data dictionary entry. */
public class SimulinkGenericDataDictionaryEntry
		implements
			ISimulinkDataDictionaryEntry {

	/** Serial ID. */
	private static final long serialVersionUID = 1;

	/** The name of this entry. */
	private final String name;

	/** Constructor. */
	public SimulinkGenericDataDictionaryEntry(String name) {
		// Stored as given; null is not rejected.
		this.name = name;
	}

	/** {@inheritDoc} */
	@Override
	public String getEntryType() {
		return "Simulink.Breakpoint";
	}

	/** {@inheritDoc} */
	@Override
	public String getDataType() {
		// Every instance reports this fixed value, since the entry stores no data type.
		return "Unknown";
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return name;
	}

}
