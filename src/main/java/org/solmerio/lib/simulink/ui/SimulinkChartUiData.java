package org.solmerio.lib.simulink.ui;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowElementContainerBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowJunction;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.model.stateflow.StateflowTruthTable;

import com.fasterxml.jackson.annotation.JsonProperty;

/** The UI data of a Stateflow chart: its top-level nodes and transitions. */
public class SimulinkChartUiData extends SimulinkUiDataBase {

	/** The nodes. */
	@JsonProperty("nodes")
	private final List<NodeData> nodes;

	/** The transitions. */
	@JsonProperty("transitions")
	private final List<TransitionData> transitions;

	/** Constructor. */
	public SimulinkChartUiData(StateflowChart chart) {
		this("chart", chart.buildQualifiedName(), chart.getName(), chart);
	}

	/** Constructor for the contents of any container. */
	/* package */ SimulinkChartUiData(String kind, String qualifiedName, String name,
			StateflowElementContainerBase container) {
		super(kind, qualifiedName, name);
		this.nodes = createNodes(container);
		this.transitions = createTransitions(container);
	}

	/** Creates the data of the nodes of the container. */
	private static List<NodeData> createNodes(StateflowElementContainerBase container) {
		List<NodeData> result = new ArrayList<>();
		for (StateflowNodeBase node : container.getNodes()) {
			result.add(new NodeData(node));
		}
		return result;
	}

	/** Creates the data of the transitions of the container. */
	private static List<TransitionData> createTransitions(StateflowElementContainerBase container) {
		List<TransitionData> result = new ArrayList<>();
		for (StateflowTransition transition : container.getTransitions()) {
			result.add(new TransitionData(transition));
		}
		return result;
	}

	/** The UI data of a node. */
	public static class NodeData {

		/** The qualified name. */
		@JsonProperty("qualifiedName")
		private final String qualifiedName;

		/** The kind: "state", "junction" or "truth-table". */
		@JsonProperty("kind")
		private final String kind;

		/** The label. */
		@JsonProperty("label")
		private final String label;

		/** The position [left, top, width, height] (junctions: [x, y, radius]). */
		@JsonProperty("position")
		private final List<Double> position;

		/** Whether the node has contents of its own. */
		@JsonProperty("hasContent")
		private final boolean hasContent;

		/** Constructor. */
		private NodeData(StateflowNodeBase node) {
			this.qualifiedName = node.buildQualifiedName();
			if (node instanceof StateflowTruthTable) {
				this.kind = "truth-table";
			} else if (node instanceof StateflowJunction) {
				this.kind = "junction";
			} else {
				this.kind = "state";
			}
			this.label = node instanceof StateflowState state ? state.getLabel() : null;
			String positionText = node.getParameter("position");
			if (positionText == null) {
				positionText = node.getParameter("Position");
			}
			this.position = parseNumbers(positionText);
			this.hasContent = !node.getNodes().isEmpty();
		}
	}

	/** The UI data of a transition. */
	public static class TransitionData {

		/** The qualified name. */
		@JsonProperty("qualifiedName")
		private final String qualifiedName;

		/** The qualified name of the source node, <code>null</code> for default transitions. */
		@JsonProperty("src")
		private final String src;

		/** The qualified name of the destination node. */
		@JsonProperty("dst")
		private final String dst;

		/** The label. */
		@JsonProperty("label")
		private final String label;

		/** Constructor. */
		private TransitionData(StateflowTransition transition) {
			this.qualifiedName = transition.buildQualifiedName();
			this.src = transition.getSrc() == null ? null : transition.getSrc().buildQualifiedName();
			this.dst = transition.getDst() == null ? null : transition.getDst().buildQualifiedName();
			this.label = transition.getLabel();
		}
	}
}
