package org.solmerio.lib.simulink.model;

/**
 * Base class of the named elements of the Simulink block hierarchy. The id of an element is its qualified name: the
 * names from the model down to the element, separated by slashes; slashes within a name are doubled.
 */
public abstract class SimulinkElementBase extends ParameterizedElement {

	/** The parent block or <code>null</code> for the model. */
	private SimulinkBlock parent;

	/** Returns the name of the element. */
	public String getName() {
		return getParameter(SimulinkConstants.Parameter.NAME);
	}

	/** Returns the parent block or <code>null</code> for the model. */
	public SimulinkBlock getParent() {
		return parent;
	}

	/** Sets the parent block. */
	/* package */ void setParent(SimulinkBlock parent) {
		this.parent = parent;
	}

	/** Returns the model the element belongs to. */
	public SimulinkModel getModel() {
		SimulinkElementBase element = this;
		while (element.getParent() != null) {
			element = element.getParent();
		}
		if (element instanceof SimulinkModel model) {
			return model;
		}
		return null;
	}

	/** Returns the id (qualified name) of the element. */
	public String getId() {
		String escapedName = escapeName(getName());
		if (parent == null) {
			return escapedName;
		}
		return parent.getId() + "/" + escapedName;
	}

	/** Doubles the slashes of a name so that it can be part of a qualified name. */
	public static String escapeName(String name) {
		if (name == null) {
			return "";
		}
		return name.replace("/", "//");
	}

	@Override
	public String toString() {
		return getId();
	}
}
