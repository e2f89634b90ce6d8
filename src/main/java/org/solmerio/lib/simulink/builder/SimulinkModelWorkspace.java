package org.solmerio.lib.simulink.builder;

import java.util.Set;

/**
 * Models entries of the Simulink Model Workspace.
 * <p>
 * The Model Workspace is a
 * {@linkplain SimulinkModel#getDataDictionary() Data Dictionary} unique to the
 * model and only accessible from the model.
 */
public class SimulinkModelWorkspace extends SimulinkDataStorage {

	/**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The empty Model Workspace (for Simulink models without Data Dictionary)
	 */
	public static final SimulinkModelWorkspace EMPTY_MODEL_WORKSPACE = new SimulinkModelWorkspace();

	/** Private constructor, initializing the empty model workspace */
	private SimulinkModelWorkspace() {
		// nothing to initialize
	}

	/**
	 * @param entries
	 *            As entries are mutable objects, hand in an unmodifiable Set.
	 */
	public SimulinkModelWorkspace(Set<ISimulinkDataDictionaryEntry> entries) {
		// The parser calls this only when at least one entry was extracted; empty workspaces use
		// the shared EMPTY_MODEL_WORKSPACE instance instead.
		super(entries);
	}

}
