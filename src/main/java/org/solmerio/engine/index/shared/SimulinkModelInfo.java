package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.simulink.model.SimulinkElementBase;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Object containing the name of a Simulink-Model and the ids of all blocks and
 * Stateflow elements contained in it.
 */
@IndexValueClass
public class SimulinkModelInfo implements Serializable {
	/** version for serialization. */
	private static final long serialVersionUID = 1;

	/** The name of the Simulink-Model. */
	private final String modelName;

	/** The ids of all blocks contained in the model. Sorted by ascending ids. */
	private final List<String> blockIds;

	/** Constructor. */
	public SimulinkModelInfo(SimulinkModel model) {
		// The list must exist before the chart helpers run, because they add to it directly.
		this.blockIds = new ArrayList<>();
		this.modelName = model.getName();
		blockIds.addAll(CollectionUtils
				.map(SimulinkUtils.listBlocksDepthFirst(model, true, true), SimulinkElementBase::getId));
		// Models without a Stateflow machine contribute only block ids.
		if (model.getStateflowMachine() != null) {
			for (StateflowChart chart : model.getStateflowMachine().getCharts()) {
				listChartElements(chart);
			}
		}
		// Sorting runs after all ids are added, so block ids and Stateflow ids form one ascending
		// list. Duplicates are kept.
		Collections.sort(blockIds);
	}

	/**
	 * Lists the ids of all elements contained in a chart, be they in nested
	 * states or sub-charts.
	 * 
	 * @param chart
	 *            The chart.
	 */
	private void listChartElements(StateflowChart chart) {
		// Nodes are listed first, then transitions. Insertion order does not matter because the
		// constructor sorts afterwards.
		listNodes(chart, chart.getNodes());

		for (StateflowTransition transition : StateflowUtils.getAllTransitions(chart)) {
			blockIds.add(transition.buildQualifiedName());
		}
	}

	/**
	 * Recursively lists all nodes in a collection and their child nodes.
	 * 
	 * @param nodes
	 *            A collection of nodes.
	 */
	private void listNodes(StateflowChart chart, Collection<StateflowNodeBase> nodes) {
		for (StateflowNodeBase node : nodes) {
			blockIds.add(node.buildQualifiedName());

			if (node instanceof StateflowState) {
				// Child nodes of a state are listed recursively at any depth.
				listNodes(chart, ((StateflowState) node).getNodes());
				if (((StateflowState) node).isSubChart()) {
					// A sub-chart is walked as a full chart through listChartElements, which calls
					// listNodes again, so sub-charts nested at any depth are covered.
					listChartElements(((StateflowState) node).getSubViewer());
				}
			}
		}
	}

	/** Returns the model name. */
	public String getModelName() {
		return modelName;
	}

	/** Returns a list of the ids of all blocks contained in this model. */
	public List<String> getBlockIds() {
		// This returns the internal list itself, so changes made by a caller alter this object's
		// ids.
		return blockIds;
	}
}
