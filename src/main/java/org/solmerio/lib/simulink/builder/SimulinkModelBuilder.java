package org.solmerio.lib.simulink.builder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.lib.simulink.builder.file.ZipFileContentProvider;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkConstants;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Builds {@link SimulinkModel}s from model files: the text format (.mdl) and the zipped XML format (.slx). Both are
 * first read into {@link MDLSection}s; blocks, ports, lines and Stateflow charts are then built from the sections.
 */
public class SimulinkModelBuilder {

	/** The part of an SLX archive holding the block diagram. */
	private static final String BLOCK_DIAGRAM_PART = "simulink/blockdiagram.xml";

	/** The part of an SLX archive holding the default parameters of the block types. */
	private static final String DEFAULTS_PART = "simulink/bddefaults.xml";

	/** The parts of an SLX archive that may hold the Stateflow machine. */
	private static final List<String> STATEFLOW_PARTS = List.of("simulink/stateflow.xml",
			"simulink/stateflow/stateflow.xml");

	/** Builds the model from the content of the file with the given path. */
	public static SimulinkModel buildModel(String uniformPath, byte[] content) throws SimulinkModelBuildingException {
		if (SimulinkUtils.isSlxPath(uniformPath)) {
			return buildSlxModel(uniformPath, content);
		}
		return buildMdlModel(new String(content, StandardCharsets.UTF_8));
	}

	/** Builds a model from the text format. */
	private static SimulinkModel buildMdlModel(String text) throws SimulinkModelBuildingException {
		MDLSection root = MDLParser.parse(text);
		MDLSection modelSection = getModelSection(root);
		SimulinkModel model = buildBlockDiagram(modelSection, readBlockDefaults(modelSection));
		new SimulinkModelDictionaryBuilder(false).buildParameters(model, modelSection);
		MDLSection stateflowSection = root.getFirstSubSection("Stateflow");
		if (stateflowSection != null) {
			StateflowBuilder.build(model, stateflowSection);
		}
		return model;
	}

	/** Builds a model from the zipped XML format. */
	private static SimulinkModel buildSlxModel(String uniformPath, byte[] content)
			throws SimulinkModelBuildingException {
		ZipFileContentProvider archive;
		try {
			archive = new ZipFileContentProvider(content);
		} catch (IOException e) {
			throw new SimulinkModelBuildingException("Cannot read SLX archive " + uniformPath, e);
		}
		XmlSectionReader reader = new XmlSectionReader(archive);
		MDLSection root = reader.read(BLOCK_DIAGRAM_PART).orElseThrow(
				() -> new SimulinkModelBuildingException("No block diagram in " + uniformPath));
		MDLSection modelSection = getModelSection(root);
		Map<String, Map<String, String>> defaults = readBlockDefaults(modelSection);
		Optional<MDLSection> defaultsSection = reader.read(DEFAULTS_PART);
		if (defaultsSection.isPresent()) {
			// Newer archives keep the defaults in a part of their own.
			defaults.putAll(readBlockDefaults(defaultsSection.get()));
		}
		SimulinkModel model = buildBlockDiagram(modelSection, defaults);
		new SimulinkModelDictionaryBuilder(true).buildParameters(model, modelSection);
		model.modelWorkspace = SimulinkModelWorkspaceParser.parseModelWorkspace(archive, uniformPath);
		for (String part : STATEFLOW_PARTS) {
			Optional<MDLSection> stateflowSection = reader.read(part);
			if (stateflowSection.isPresent()) {
				StateflowBuilder.build(model, stateflowSection.get());
				break;
			}
		}
		return model;
	}

	/** Returns the "Model" or "Library" section. */
	private static MDLSection getModelSection(MDLSection root) throws SimulinkModelBuildingException {
		MDLSection modelSection = root.getFirstSubSection("Model");
		if (modelSection == null) {
			modelSection = root.getFirstSubSection("Library");
		}
		if (modelSection == null) {
			throw new SimulinkModelBuildingException("No Model or Library section found");
		}
		return modelSection;
	}

	/** Builds the model with its blocks and lines. */
	private static SimulinkModel buildBlockDiagram(MDLSection modelSection,
			Map<String, Map<String, String>> defaults) throws SimulinkModelBuildingException {
		SimulinkModel model = new SimulinkModel("Library".equals(modelSection.getName()));
		modelSection.getParameters().forEach(model::setParameter);
		MDLSection systemSection = modelSection.getFirstSubSection("System");
		if (systemSection == null) {
			throw new SimulinkModelBuildingException("Model " + model.getName() + " has no system");
		}
		if (model.getName() == null) {
			model.setParameter(SimulinkConstants.Parameter.NAME, systemSection.getParameter("Name"));
		}
		buildSystem(model, systemSection, defaults);
		return model;
	}

	/** Reads the default parameters of the block types from the "BlockParameterDefaults" of the section. */
	private static Map<String, Map<String, String>> readBlockDefaults(MDLSection section) {
		Map<String, Map<String, String>> defaults = new HashMap<>();
		MDLSection defaultsSection = section.getFirstSubSection("BlockParameterDefaults");
		if (defaultsSection != null) {
			for (MDLSection block : defaultsSection.getSubSections("Block")) {
				defaults.put(block.getParameter(SimulinkConstants.Parameter.BLOCK_TYPE), block.getParameters());
			}
		}
		return defaults;
	}

	/** Adds the blocks and lines of the system section to the given block. */
	private static void buildSystem(SimulinkBlock parent, MDLSection systemSection,
			Map<String, Map<String, String>> defaults) throws SimulinkModelBuildingException {
		for (MDLSection blockSection : systemSection.getSubSections("Block")) {
			SimulinkBlock block = new SimulinkBlock();
			Map<String, String> typeDefaults = defaults.get(blockSection.getParameter(
					SimulinkConstants.Parameter.BLOCK_TYPE));
			if (typeDefaults != null) {
				typeDefaults.forEach(block::setParameter);
			}
			blockSection.getParameters().forEach(block::setParameter);
			parent.addSubBlock(block);
			createPorts(block);
			MDLSection subSystem = blockSection.getFirstSubSection("System");
			if (subSystem != null) {
				buildSystem(block, subSystem, defaults);
			}
		}
		for (MDLSection lineSection : systemSection.getSubSections("Line")) {
			buildLine(parent, lineSection, null, lineSection.getParameters());
		}
	}

	/** Creates the ports given by the "Ports" parameter ("[inputs, outputs, ...]"). */
	private static void createPorts(SimulinkBlock block) {
		String ports = block.getParameter("Ports");
		if (ports == null) {
			return;
		}
		String[] counts = ports.replace("[", "").replace("]", "").split(",");
		int inputs = parseCount(counts, 0);
		int outputs = parseCount(counts, 1);
		for (int i = 1; i <= inputs; i++) {
			block.getOrCreateInPort(String.valueOf(i));
		}
		for (int i = 1; i <= outputs; i++) {
			block.getOrCreateOutPort(String.valueOf(i));
		}
	}

	/** Returns the number at the index or 0. */
	private static int parseCount(String[] counts, int index) {
		if (index >= counts.length || counts[index].isBlank()) {
			return 0;
		}
		try {
			return Integer.parseInt(counts[index].trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Builds the line (or branch) of the section: one {@link SimulinkLine} per destination, including those of its
	 * branches. The source port of a branch is the one of the enclosing line.
	 */
	private static void buildLine(SimulinkBlock system, MDLSection lineSection, SimulinkOutPort srcPort,
			Map<String, String> lineParameters) throws SimulinkModelBuildingException {
		if (srcPort == null) {
			srcPort = resolveSrcPort(system, lineSection);
		}
		SimulinkInPort dstPort = resolveDstPort(system, lineSection);
		if (dstPort != null) {
			SimulinkLine line = new SimulinkLine(srcPort, dstPort);
			lineParameters.forEach(line::setParameter);
			lineSection.getParameters().forEach(line::setParameter);
			system.addContainedLine(line);
		}
		for (MDLSection branch : lineSection.getSubSections("Branch")) {
			buildLine(system, branch, srcPort, lineParameters);
		}
	}

	/** Returns the source port of the line or <code>null</code> if it has none. */
	private static SimulinkOutPort resolveSrcPort(SimulinkBlock system, MDLSection lineSection) {
		String[] endpoint = resolveEndpoint(lineSection, "SrcBlock", "SrcPort", "Src");
		if (endpoint == null) {
			return null;
		}
		SimulinkBlock block = findBlock(system, endpoint[0]);
		if (block == null) {
			return null;
		}
		return block.getOrCreateOutPort(endpoint[1]);
	}

	/** Returns the destination port of the line or <code>null</code> if it has none. */
	private static SimulinkInPort resolveDstPort(SimulinkBlock system, MDLSection lineSection) {
		String[] endpoint = resolveEndpoint(lineSection, "DstBlock", "DstPort", "Dst");
		if (endpoint == null) {
			return null;
		}
		SimulinkBlock block = findBlock(system, endpoint[0]);
		if (block == null) {
			return null;
		}
		return block.getOrCreateInPort(endpoint[1]);
	}

	/**
	 * Returns block (name or SID) and port index of a line end: given either by a block and a port parameter (MDL) or
	 * by one parameter of the form "SID#out:1" (XML).
	 */
	private static String[] resolveEndpoint(MDLSection lineSection, String blockParameter, String portParameter,
			String combinedParameter) {
		String block = lineSection.getParameter(blockParameter);
		if (block != null) {
			return new String[] { block, String.valueOf(lineSection.getParameter(portParameter)) };
		}
		String combined = lineSection.getParameter(combinedParameter);
		if (combined == null || !combined.contains("#")) {
			return null;
		}
		String sid = combined.substring(0, combined.indexOf('#'));
		String port = combined.substring(combined.indexOf('#') + 1);
		if (port.contains(":")) {
			String kind = port.substring(0, port.indexOf(':'));
			port = port.substring(port.indexOf(':') + 1);
			if (!"in".equals(kind) && !"out".equals(kind)) {
				port = kind;
			}
		}
		return new String[] { "#" + sid, port };
	}

	/** Finds the sub-block by name, or by SID for references of the form "#SID". */
	private static SimulinkBlock findBlock(SimulinkBlock system, String reference) {
		if (!reference.startsWith("#")) {
			return system.getSubBlock(reference);
		}
		String sid = reference.substring(1);
		for (SimulinkBlock block : system.getSubBlocks()) {
			if (sid.equals(block.getParameter(SimulinkConstants.Parameter.SID))) {
				return block;
			}
		}
		return null;
	}
}
