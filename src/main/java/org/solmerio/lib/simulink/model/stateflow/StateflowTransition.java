package org.solmerio.lib.simulink.model.stateflow;

import org.solmerio.lib.simulink.model.ParameterizedElement;

/**
 * A transition between two nodes of a chart. A default transition has no source. Its qualified name is the qualified
 * name of its container, a slash, "transition:" and its id.
 */
public class StateflowTransition extends ParameterizedElement {

	/** The container of the transition. */
	private StateflowElementContainerBase parent;

	/** The source node or <code>null</code> for a default transition. */
	private StateflowNodeBase src;

	/** The destination node. */
	private StateflowNodeBase dst;

	/** Returns the container. */
	public StateflowElementContainerBase getParent() {
		return parent;
	}

	/** Sets the container. */
	/* package */ void setParent(StateflowElementContainerBase parent) {
		this.parent = parent;
	}

	/** Returns the source node or <code>null</code> for a default transition. */
	public StateflowNodeBase getSrc() {
		return src;
	}

	/** Returns the destination node. */
	public StateflowNodeBase getDst() {
		return dst;
	}

	/** Sets source and destination. */
	public void connect(StateflowNodeBase src, StateflowNodeBase dst) {
		this.src = src;
		this.dst = dst;
	}

	/** Returns the label (trigger, condition and actions). */
	public String getLabel() {
		return getParameter(StateflowState.LABEL_STRING);
	}

	/** Returns the qualified name. */
	public String buildQualifiedName() {
		String prefix = "";
		if (parent != null) {
			prefix = parent.buildQualifiedName() + "/";
		}
		return prefix + "transition:" + getParameter(StateflowNodeBase.SSID);
	}

	@Override
	public String toString() {
		return buildQualifiedName();
	}
}
