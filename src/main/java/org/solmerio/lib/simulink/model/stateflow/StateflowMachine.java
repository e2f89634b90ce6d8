package org.solmerio.lib.simulink.model.stateflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.simulink.model.ParameterizedElement;

/** The Stateflow machine of a model: the charts of all chart blocks. */
public class StateflowMachine extends ParameterizedElement {

	/** The charts. */
	private final List<StateflowChart> charts = new ArrayList<>();

	/** Returns the charts. */
	public List<StateflowChart> getCharts() {
		return Collections.unmodifiableList(charts);
	}

	/** Adds a chart. */
	public void addChart(StateflowChart chart) {
		charts.add(chart);
	}
}
