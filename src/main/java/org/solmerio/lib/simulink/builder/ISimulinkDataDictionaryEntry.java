package org.solmerio.lib.simulink.builder;

import java.io.Serializable;

/** An entry of a Simulink data dictionary or model workspace (a parameter, signal, type, ...). */
public interface ISimulinkDataDictionaryEntry extends Serializable {

	/** Returns the type of the entry, i.e. the Simulink class such as "Simulink.Parameter". */
	String getEntryType();

	/** Returns the data type of the entry's value. */
	String getDataType();

	/** Returns the name of the entry. */
	String getName();
}
