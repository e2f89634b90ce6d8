package org.solmerio.lib.simulink.model.stateflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.simulink.model.ParameterizedElement;

/** Base class of the Stateflow elements that contain nodes and transitions: charts and states. */
public abstract class StateflowElementContainerBase extends ParameterizedElement {

	/** The nodes directly contained. */
	private final List<StateflowNodeBase> nodes = new ArrayList<>();

	/** The transitions directly contained. */
	private final List<StateflowTransition> transitions = new ArrayList<>();

	/** Returns the nodes directly contained. */
	public List<StateflowNodeBase> getNodes() {
		return Collections.unmodifiableList(nodes);
	}

	/** Adds a node. */
	public void addNode(StateflowNodeBase node) {
		node.setParent(this);
		nodes.add(node);
	}

	/** Returns the transitions directly contained. */
	public List<StateflowTransition> getTransitions() {
		return Collections.unmodifiableList(transitions);
	}

	/** Adds a transition. */
	public void addTransition(StateflowTransition transition) {
		transition.setParent(this);
		transitions.add(transition);
	}

	/** Returns the qualified name of the element. */
	public abstract String buildQualifiedName();
}
