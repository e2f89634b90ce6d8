package org.solmerio.lib.simulink.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowElementContainerBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowJunction;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowNodeBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.model.stateflow.StateflowTruthTable;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Builds the Stateflow charts of a model from its "Stateflow" section. In the MDL format the charts, states,
 * junctions and transitions are flat sections that name their container by id ("treeNode" or "linkNode" [parent,
 * ...], "chart"); in the XML format they are nested in "Children" sections. The "instance" sections (or the names of
 * the charts) link the charts to their chart blocks.
 */
/* package */ class StateflowBuilder {

	/** The model. */
	private final SimulinkModel model;

	/** The machine. */
	private final StateflowMachine machine = new StateflowMachine();

	/** The charts and nodes by id. */
	private final Map<String, StateflowElementContainerBase> containers = new HashMap<>();

	/** The transitions with their sections and id prefixes, connected when all nodes are known. */
	private final List<PendingTransition> transitions = new ArrayList<>();

	/**
	 * The prefix of the ids of the elements being added: empty for the global ids of the MDL format, the chart id and
	 * a colon for the per-chart SSIDs of the XML format.
	 */
	private String idPrefix = "";

	/** The chart block names by chart id, from the instance sections. */
	private final Map<String, String> instanceNames = new HashMap<>();

	/** Constructor. */
	private StateflowBuilder(SimulinkModel model) {
		this.model = model;
	}

	/** Builds the charts of the section into the model. */
	/* package */ static void build(SimulinkModel model, MDLSection stateflowSection) {
		new StateflowBuilder(model).build(stateflowSection);
	}

	/** Builds the charts. */
	private void build(MDLSection stateflowSection) {
		collectInstances(stateflowSection);
		List<MDLSection> charts = new ArrayList<>();
		collectSections(stateflowSection, "chart", charts);
		for (MDLSection chartSection : charts) {
			String chartId = chartSection.getParameter("id");
			String blockName = instanceNames.getOrDefault(chartId, chartSection.getParameter("name"));
			SimulinkBlock block = findChartBlock(blockName);
			if (block == null) {
				continue;
			}
			StateflowChart chart = new StateflowChart(block);
			copyParameters(chartSection, chart);
			block.setStateflowChart(chart);
			machine.addChart(chart);
			containers.put(chartId, chart);
			// XML: the elements are nested in the chart.
			idPrefix = chartId + ":";
			addNestedElements(chartSection, chart);
			idPrefix = "";
		}
		addFlatElements(stateflowSection);
		for (PendingTransition transition : transitions) {
			transition.transition.connect(findNode(transition.idPrefix, transition.section.getFirstSubSection("src")),
					findNode(transition.idPrefix, transition.section.getFirstSubSection("dst")));
		}
		if (!machine.getCharts().isEmpty()) {
			model.setStateflowMachine(machine);
		}
	}

	/** Collects the chart block names from the instance sections (at any depth). */
	private void collectInstances(MDLSection section) {
		List<MDLSection> instances = new ArrayList<>();
		collectSections(section, "instance", instances);
		for (MDLSection instance : instances) {
			instanceNames.put(instance.getParameter("chart"), instance.getParameter("name"));
		}
	}

	/** Collects the sub-sections with the name at any depth (not below a found one). */
	private static void collectSections(MDLSection section, String name, List<MDLSection> result) {
		for (MDLSection subSection : section.getSubSections()) {
			if (subSection.getName().equals(name)) {
				result.add(subSection);
			} else {
				collectSections(subSection, name, result);
			}
		}
	}

	/**
	 * Finds the chart block: the block whose id is the name, or the name prefixed with the model name, or else the
	 * only block with the last part of the name as its name.
	 */
	private SimulinkBlock findChartBlock(String name) {
		if (name == null) {
			return null;
		}
		List<SimulinkBlock> blocks = SimulinkUtils.listBlocksDepthFirst(model, false, false);
		String prefixedName = model.getId() + "/" + name;
		List<SimulinkBlock> sameName = new ArrayList<>();
		String lastPart = name.substring(name.lastIndexOf('/') + 1);
		for (SimulinkBlock block : blocks) {
			if (block.getId().equals(name) || block.getId().equals(prefixedName)) {
				return block;
			}
			if (lastPart.equals(block.getName())) {
				sameName.add(block);
			}
		}
		if (sameName.size() == 1) {
			return sameName.get(0);
		}
		return null;
	}

	/** Adds the states, junctions and transitions nested in the section (XML format). */
	private void addNestedElements(MDLSection section, StateflowElementContainerBase container) {
		for (MDLSection children : section.getSubSections("Children")) {
			for (MDLSection child : children.getSubSections()) {
				addElement(child, container, child.getParameter("SSID"));
			}
		}
	}

	/** Adds the states, junctions and transitions given as flat sections (MDL format). */
	private void addFlatElements(MDLSection stateflowSection) {
		List<MDLSection> pending = new ArrayList<>();
		for (MDLSection section : stateflowSection.getSubSections()) {
			if (List.of("state", "junction", "transition").contains(section.getName())) {
				pending.add(section);
			}
		}
		// Containers may be defined after their contents, so elements are added in rounds until no more can be added.
		boolean progress = true;
		while (!pending.isEmpty() && progress) {
			progress = false;
			for (MDLSection section : new ArrayList<>(pending)) {
				StateflowElementContainerBase container = containers.get(getParentId(section));
				if (container != null) {
					addElement(section, container, section.getParameter("id"));
					pending.remove(section);
					progress = true;
				}
			}
		}
	}

	/** Returns the id of the container of a flat section. */
	private static String getParentId(MDLSection section) {
		String link = section.getParameter("treeNode");
		if (link == null) {
			link = section.getParameter("linkNode");
		}
		if (link == null) {
			return section.getParameter("chart");
		}
		String[] parts = link.replace("[", "").replace("]", "").trim().split("[\\s,]+");
		return parts[0];
	}

	/** Adds the element of the section to the container. */
	private void addElement(MDLSection section, StateflowElementContainerBase container, String id) {
		switch (section.getName()) {
		case "state" -> {
			StateflowState state = new StateflowState();
			if (section.getFirstSubSection("truthTable") != null || "TRUTH_TABLE".equalsIgnoreCase(
					section.getParameter("type"))) {
				state = new StateflowTruthTable();
			}
			addNode(section, container, id, state);
		}
		case "junction" -> addNode(section, container, id, new StateflowJunction());
		case "transition" -> {
			StateflowTransition transition = new StateflowTransition();
			copyParameters(section, transition);
			transition.setParameter(StateflowNodeBase.SSID, ssid(section, id));
			container.addTransition(transition);
			transitions.add(new PendingTransition(transition, section, idPrefix));
		}
		default -> {
			// other elements (data, events, ...) are not modelled
		}
		}
	}

	/** Adds the node and the elements nested in it. */
	private void addNode(MDLSection section, StateflowElementContainerBase container, String id,
			StateflowNodeBase node) {
		copyParameters(section, node);
		node.setParameter(StateflowNodeBase.SSID, ssid(section, id));
		container.addNode(node);
		containers.put(idPrefix + id, node);
		addNestedElements(section, node);
	}

	/** Returns the SSID of the element: its "ssIdNumber" (MDL) or else the given id. */
	private static String ssid(MDLSection section, String id) {
		String ssIdNumber = section.getParameter("ssIdNumber");
		if (ssIdNumber != null) {
			return ssIdNumber;
		}
		return id;
	}

	/** Returns the node referred to by a "src" or "dst" section (by "SSID" or "id") or <code>null</code>. */
	private StateflowNodeBase findNode(String prefix, MDLSection endSection) {
		if (endSection == null) {
			return null;
		}
		String id = endSection.getParameter("SSID");
		if (id == null) {
			id = endSection.getParameter("id");
		}
		if (containers.get(prefix + id) instanceof StateflowNodeBase node) {
			return node;
		}
		return null;
	}

	/** Copies the parameters, and those of the direct sub-sections prefixed with their name and a dot. */
	private static void copyParameters(MDLSection section,
			org.solmerio.lib.simulink.model.ParameterizedElement element) {
		section.getParameters().forEach(element::setParameter);
		for (MDLSection subSection : section.getSubSections()) {
			if (!"Children".equals(subSection.getName())) {
				subSection.getParameters()
						.forEach((name, value) -> element.setParameter(subSection.getName() + "." + name, value));
			}
		}
	}

	/** A transition whose source and destination are resolved when all nodes are known. */
	private record PendingTransition(StateflowTransition transition, MDLSection section, String idPrefix) {
	}
}
