package org.solmerio.lib.simulink.model;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.lib.commons.test.IndexValueClass;

/** The resolved data types of the signals of a model: the data type of each output port, by port id. */
@IndexValueClass
public class SimulinkResolvedDataTypes implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The resolved values by output port id, ordered by id. */
	private final Map<String, String> valuesByPortId = new TreeMap<>();

	/** Sets the resolved value of the output port. */
	public void put(String outPortId, String value) {
		valuesByPortId.put(outPortId, value);
	}

	/** Returns the resolved value of the output port or <code>null</code>. */
	public String get(String outPortId) {
		return valuesByPortId.get(outPortId);
	}

	/** Returns one line "port id: value" per port, ordered by port id. */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		valuesByPortId.forEach((portId, value) -> result.append(portId).append(": ").append(value).append('\n'));
		return result.toString();
	}
}
