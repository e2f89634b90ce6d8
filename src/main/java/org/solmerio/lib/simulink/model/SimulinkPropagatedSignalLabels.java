package org.solmerio.lib.simulink.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The signal labels of a model that are propagated along its lines (e.g. through subsystem ports and bus creators),
 * by id of the output port the signal leaves (see {@link SimulinkOutPort#getId()}).
 */
@IndexValueClass
public class SimulinkPropagatedSignalLabels implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The labels by output port id. */
	private final Map<String, List<String>> labelsByPortId = new HashMap<>();

	/** Adds a label for the output port. */
	public void addLabel(String outPortId, String label) {
		labelsByPortId.computeIfAbsent(outPortId, key -> new ArrayList<>()).add(label);
	}

	/** Returns the labels of the output port (empty if there are none). */
	public List<String> getLabels(String outPortId) {
		return Collections.unmodifiableList(labelsByPortId.getOrDefault(outPortId, Collections.emptyList()));
	}
}
