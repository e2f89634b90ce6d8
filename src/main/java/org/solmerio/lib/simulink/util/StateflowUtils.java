package org.solmerio.lib.simulink.util;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.simulink.model.stateflow.StateflowElementContainerBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;

/** Helpers for Stateflow charts. */
public class StateflowUtils {

	/** Returns the transitions of the chart (or state) and of all nodes nested in it. */
	public static List<StateflowTransition> getAllTransitions(StateflowElementContainerBase container) {
		List<StateflowTransition> result = new ArrayList<>(container.getTransitions());
		for (StateflowNodeBase node : container.getNodes()) {
			result.addAll(getAllTransitions(node));
		}
		return result;
	}
}
