package org.solmerio.lib.simulink.builder;

import org.solmerio.lib.commons.test.IndexValueClass;

/** A data dictionary entry of type `Simulink.Breakpoint`. */
@IndexValueClass
public class SimulinkBreakpoint extends SimulinkGenericDataDictionaryEntry {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public SimulinkBreakpoint(String name) {
		super(name);
	}
}
