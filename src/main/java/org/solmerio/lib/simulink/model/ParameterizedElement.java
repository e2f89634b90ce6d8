package org.solmerio.lib.simulink.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base class of the elements of a Simulink model (blocks, ports, lines, Stateflow elements, ...). Each element holds
 * the parameters read from the model file by name, in the order of the file.
 */
public abstract class ParameterizedElement {

	/** The parameters by name. */
	private final Map<String, String> parameters = new LinkedHashMap<>();

	/** Returns the value of the parameter or <code>null</code> if it is not set. */
	public String getParameter(String name) {
		return parameters.get(name);
	}

	/** Sets the parameter; a <code>null</code> value removes it. */
	public void setParameter(String name, String value) {
		if (value == null) {
			parameters.remove(name);
		} else {
			parameters.put(name, value);
		}
	}

	/** Returns the names of the set parameters. */
	public Set<String> getParameterNames() {
		return Collections.unmodifiableSet(parameters.keySet());
	}
}
