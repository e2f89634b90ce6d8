package org.solmerio.lib.simulink.ui;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.simulink.model.ParameterizedElement;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkElementBase;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowElementContainerBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTruthTable;

/**
 * Resolves qualified names (see {@link SimulinkElementBase#getId()} and {@link StateflowNodeBase#buildQualifiedName()})
 * to the elements of a model. The qualified name of a chart block resolves to its chart, that of a sub-chart, MATLAB
 * function or truth table to the chart showing its contents.
 */
public class SimulinkQualifiedNameResolver {

	/**
	 * Returns the element with the qualified name or <code>null</code>. The empty name and the name of the model
	 * resolve to the model; names may also omit the model name.
	 */
	public static ParameterizedElement findElementInModel(SimulinkModel model, String qualifiedName) {
		List<String> segments = splitQualifiedName(qualifiedName);
		if (!segments.isEmpty() && segments.get(0).equals(model.getName())) {
			segments.remove(0);
		}
		ParameterizedElement current = model;
		for (String segment : segments) {
			current = findChild(current, segment);
			if (current == null) {
				return null;
			}
		}
		return toView(current);
	}

	/** Returns the child with the name, looking through chart blocks into their charts. */
	private static ParameterizedElement findChild(ParameterizedElement element, String name) {
		if (element instanceof SimulinkBlock block) {
			if (block.getStateflowChart() == null) {
				return block.getSubBlock(name);
			}
			element = block.getStateflowChart();
		}
		if (element instanceof StateflowElementContainerBase container) {
			for (StateflowNodeBase node : container.getNodes()) {
				String nodeName = node.getName();
				if (nodeName == null || nodeName.isEmpty()) {
					nodeName = "#" + node.getSsid();
				}
				if (nodeName.equals(name)) {
					return node;
				}
			}
		}
		return null;
	}

	/** Returns the element that shows the resolved element. */
	private static ParameterizedElement toView(ParameterizedElement element) {
		if (element instanceof SimulinkBlock block && block.getStateflowChart() != null) {
			return block.getStateflowChart();
		}
		if (element instanceof StateflowState state
				&& (state.isSubChart() || state.isMatlabFunction() || state instanceof StateflowTruthTable)) {
			return state.getSubViewer();
		}
		return element;
	}

	/** Splits the qualified name at single slashes; double slashes stand for slashes within names. */
	private static List<String> splitQualifiedName(String qualifiedName) {
		List<String> segments = new ArrayList<>();
		StringBuilder segment = new StringBuilder();
		for (int i = 0; i < qualifiedName.length(); i++) {
			char c = qualifiedName.charAt(i);
			if (c != '/') {
				segment.append(c);
			} else if (i + 1 < qualifiedName.length() && qualifiedName.charAt(i + 1) == '/') {
				segment.append('/');
				i++;
			} else {
				segments.add(segment.toString());
				segment.setLength(0);
			}
		}
		if (segment.length() > 0) {
			segments.add(segment.toString());
		}
		return segments;
	}
}
