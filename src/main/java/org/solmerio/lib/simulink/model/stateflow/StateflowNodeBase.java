package org.solmerio.lib.simulink.model.stateflow;

import org.solmerio.lib.simulink.model.SimulinkElementBase;

/**
 * Base class of the nodes of a Stateflow chart (states, junctions, ...). Each node has an id (SSID) unique within its
 * chart. The qualified name of a node is the qualified name of its container, a slash and its name; nodes without a
 * name (junctions) use their id.
 */
public abstract class StateflowNodeBase extends StateflowElementContainerBase {

	/** The parameter holding the id of the node. */
	public static final String SSID = "SSID";

	/** The chart or state containing the node. */
	private StateflowElementContainerBase parent;

	/** Returns the chart or state containing the node. */
	public StateflowElementContainerBase getParent() {
		return parent;
	}

	/** Sets the container. */
	/* package */ void setParent(StateflowElementContainerBase parent) {
		this.parent = parent;
	}

	/** Returns the id of the node within its chart. */
	public String getSsid() {
		return getParameter(SSID);
	}

	/** Returns the name of the node or <code>null</code> if it has none. */
	public abstract String getName();

	@Override
	public String buildQualifiedName() {
		String name = getName();
		if (name == null || name.isEmpty()) {
			name = "#" + getSsid();
		}
		String prefix = "";
		if (parent != null) {
			prefix = parent.buildQualifiedName() + "/";
		}
		return prefix + SimulinkElementBase.escapeName(name);
	}

	@Override
	public String toString() {
		return buildQualifiedName();
	}
}
