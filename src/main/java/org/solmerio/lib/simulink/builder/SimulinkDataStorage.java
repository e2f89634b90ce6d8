package org.solmerio.lib.simulink.builder;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Base class of the stores of data dictionary entries (data dictionaries and model workspaces). */
public abstract class SimulinkDataStorage implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The entries. */
	private final Set<ISimulinkDataDictionaryEntry> entries;

	/** Creates an empty storage. */
	protected SimulinkDataStorage() {
		this(Collections.emptySet());
	}

	/** Creates a storage with the given entries. */
	protected SimulinkDataStorage(Set<ISimulinkDataDictionaryEntry> entries) {
		this.entries = new HashSet<>(entries);
	}

	/** Returns the entries. */
	public Set<ISimulinkDataDictionaryEntry> getEntries() {
		return Collections.unmodifiableSet(entries);
	}
}
