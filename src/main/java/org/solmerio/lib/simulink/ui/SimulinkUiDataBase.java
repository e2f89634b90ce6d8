package org.solmerio.lib.simulink.ui;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base class of the data the UI needs to draw one view of a Simulink model: a (sub)system, a Stateflow chart or the
 * contents of a Stateflow node.
 */
public abstract class SimulinkUiDataBase {

	/** The kind of the view ("system", "chart" or "node"). */
	@JsonProperty("kind")
	private final String kind;

	/** The qualified name of the shown element. */
	@JsonProperty("qualifiedName")
	private final String qualifiedName;

	/** The name of the shown element. */
	@JsonProperty("name")
	private final String name;

	/** Constructor. */
	protected SimulinkUiDataBase(String kind, String qualifiedName, String name) {
		this.kind = kind;
		this.qualifiedName = qualifiedName;
		this.name = name;
	}

	/** Returns the qualified name of the shown element. */
	public String getQualifiedName() {
		return qualifiedName;
	}

	/**
	 * Parses a position or point list such as "[10, 20, 50, 60]" or "[10, 20; 30, 40]" into its numbers; an empty
	 * list for <code>null</code> or unparsable text.
	 */
	protected static List<Double> parseNumbers(String text) {
		List<Double> numbers = new ArrayList<>();
		if (text == null) {
			return numbers;
		}
		for (String part : text.replace("[", " ").replace("]", " ").split("[\\s,;]+")) {
			if (part.isEmpty()) {
				continue;
			}
			try {
				numbers.add(Double.parseDouble(part));
			} catch (NumberFormatException e) {
				return new ArrayList<>();
			}
		}
		return numbers;
	}
}
