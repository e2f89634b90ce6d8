package org.solmerio.lib.simulink.builder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.test.IndexValueClass;

/** The contents of a Simulink data dictionary file (.sldd). */
@IndexValueClass
public class SimulinkDataDictionary extends SimulinkDataStorage {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the dictionary file. */
	private final String uniformPath;

	/** Constructor. */
	public SimulinkDataDictionary(String uniformPath, Set<ISimulinkDataDictionaryEntry> entries) {
		super(entries);
		this.uniformPath = uniformPath;
	}

	/** Returns the uniform path of the dictionary file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/**
	 * Returns a text with one line per entry, ordered by name and type: "name: type (data type)", e.g.
	 * "Gain: Simulink.Parameter (double)".
	 */
	public String buildLineBasedRepresentation() {
		List<ISimulinkDataDictionaryEntry> entries = new ArrayList<>(getEntries());
		entries.sort(Comparator.comparing(ISimulinkDataDictionaryEntry::getName)
				.thenComparing(ISimulinkDataDictionaryEntry::getEntryType));
		StringBuilder result = new StringBuilder();
		for (ISimulinkDataDictionaryEntry entry : entries) {
			result.append(entry.getName()).append(": ").append(entry.getEntryType()).append(" (")
					.append(entry.getDataType()).append(")\n");
		}
		return result.toString();
	}
}
