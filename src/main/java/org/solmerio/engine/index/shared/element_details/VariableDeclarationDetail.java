package org.solmerio.engine.index.shared.element_details;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.test.IndexValueClass;

/** A {@link TokenElementDetail} that stores the input variables within a token element. */
@IndexValueClass
public class VariableDeclarationDetail extends TokenElementDetailBase {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1L;

	/** List of uninitialized variables */
	private final Map<String, String> inputVariables = new HashMap<>();

	/** List of externally declared variables, i.e. global variables and class variables */
	private final Map<String, String> externalVariables = new HashMap<>();

	/** List of locally declared variables */
	private final Map<String, String> localVariables = new HashMap<>();

	/** Adds an input variable to the list */
	public void addInputVariable(String name, String type) {
		// Adding a name again replaces its type. The three maps are separate, so one name may
		// appear in several of them.
		this.inputVariables.put(name, type);
	}

	/** Adds an external variable to the list */
	public void addExternalVariable(String name, String type) {
		this.externalVariables.put(name, type);
	}

	/** Adds a local variable to the list */
	public void addLocalVariable(String name, String type) {
		this.localVariables.put(name, type);
	}

	/** Returns the input variables */
	public Set<String> getInputVariables() {
		// The key set is a live view of the map, so names added later show up in it.
		return this.inputVariables.keySet();
	}

	/** Returns the external variables */
	public Set<String> getExternalVariables() {
		return this.externalVariables.keySet();
	}

	/** Returns the local variables */
	public Set<String> getLocalVariables() {
		return this.localVariables.keySet();
	}

	/** Returns the type of an input variable */
	public String getTypeOfInputVariable(String name) {
		// This returns null for a name that was never added as an input variable.
		return this.inputVariables.get(name);
	}

	/** Returns the type of an external variable */
	public String getTypeOfExternalVariable(String name) {
		return this.externalVariables.get(name);
	}

	/** Returns the type of a local variable */
	public String getTypeOfLocalVariable(String name) {
		return this.localVariables.get(name);
	}

}
