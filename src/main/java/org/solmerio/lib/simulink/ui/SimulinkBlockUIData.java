package org.solmerio.lib.simulink.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkConstants;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The UI data of a (sub)system: its blocks with their positions and ports, and the lines between them with their
 * signal labels. Blocks that refer to other files (library links, model references, referenced subsystems) carry the
 * uniform path of that file, unless their library is opaque.
 */
public class SimulinkBlockUIData extends SimulinkUiDataBase {

	/** The blocks of the system. */
	@JsonProperty("blocks")
	private final List<BlockData> blocks = new ArrayList<>();

	/** The lines of the system. */
	@JsonProperty("lines")
	private final List<LineData> lines = new ArrayList<>();

	/**
	 * Constructor.
	 *
	 * @param isOpaqueLibrary
	 *            tells for the name of a library whether its blocks are shown without a link into the library
	 * @param propagatedSignalLabels
	 *            the labels propagated along the lines of the model, may be <code>null</code>
	 */
	public SimulinkBlockUIData(SimulinkBlock system, IModelResolver modelResolver, Predicate<String> isOpaqueLibrary,
			SimulinkPropagatedSignalLabels propagatedSignalLabels) {
		super("system", system.getId(), system.getName());
		for (SimulinkBlock block : system.getSubBlocks()) {
			blocks.add(new BlockData(block, resolveReferencedPath(block, modelResolver, isOpaqueLibrary)));
		}
		for (SimulinkLine line : system.getContainedLines()) {
			List<String> labels = new ArrayList<>();
			if (line.getSrcPort() != null && propagatedSignalLabels != null) {
				labels.addAll(propagatedSignalLabels.getLabels(line.getSrcPort().getId()));
			}
			lines.add(new LineData(line, labels));
		}
	}

	/** Returns the uniform path of the file the block refers to or <code>null</code>. */
	private static String resolveReferencedPath(SimulinkBlock block, IModelResolver modelResolver,
			Predicate<String> isOpaqueLibrary) {
		String referencedSubsystem = block.getParameter("ReferencedSubsystem");
		if (referencedSubsystem != null) {
			return modelResolver.resolveModelPath(referencedSubsystem, null, true);
		}
		if (block.isOfType(SimulinkConstants.BlockType.MODEL_REFERENCE) && block.getParameter("ModelName") != null) {
			return modelResolver.resolveModelPath(block.getParameter("ModelName"), null, true);
		}
		SimulinkBlock.ReferencedBlockInfo referencedBlock = block.getReferencedBlockInfo();
		if (referencedBlock == null || isOpaqueLibrary.test(referencedBlock.getLibraryName())) {
			return null;
		}
		return modelResolver.resolveModelPath(referencedBlock.getLibraryName(), referencedBlock.getBlockName(),
				false);
	}

	/** Resolves the uniform paths of the files blocks refer to. */
	public interface IModelResolver {

		/**
		 * Returns the uniform path of the model with the given name or <code>null</code>. Referenced subsystems (and
		 * models) are found by their file name, library blocks by the id of the block they refer to.
		 */
		String resolveModelPath(String modelName, String containedBlock, boolean isReferencedSubsystem);
	}

	/** The UI data of a block. */
	public static class BlockData {

		/** The id (qualified name) of the block. */
		@JsonProperty("id")
		private final String id;

		/** The name of the block. */
		@JsonProperty("name")
		private final String name;

		/** The block type. */
		@JsonProperty("type")
		private final String type;

		/** The source type of library blocks. */
		@JsonProperty("sourceType")
		private final String sourceType;

		/** The position [left, top, right, bottom]. */
		@JsonProperty("position")
		private final List<Double> position;

		/** The number of input ports. */
		@JsonProperty("inPorts")
		private final int inPorts;

		/** The number of output ports. */
		@JsonProperty("outPorts")
		private final int outPorts;

		/** Whether the block can be opened (a subsystem or chart). */
		@JsonProperty("hasContent")
		private final boolean hasContent;

		/** The uniform path of the file the block refers to or <code>null</code>. */
		@JsonProperty("referencedPath")
		private final String referencedPath;

		/** Constructor. */
		private BlockData(SimulinkBlock block, String referencedPath) {
			this.id = block.getId();
			this.name = block.getName();
			this.type = block.getType();
			this.sourceType = block.getSourceType();
			this.position = parseNumbers(block.getParameter(SimulinkConstants.Parameter.POSITION));
			this.inPorts = block.getInPorts().size();
			this.outPorts = block.getOutPorts().size();
			this.hasContent = block.hasSubBlocks() || block.getStateflowChart() != null;
			this.referencedPath = referencedPath;
		}
	}

	/** The UI data of a line. */
	public static class LineData {

		/** The id of the source port or <code>null</code>. */
		@JsonProperty("srcPort")
		private final String srcPort;

		/** The id of the destination port. */
		@JsonProperty("dstPort")
		private final String dstPort;

		/** The name of the line (the signal name). */
		@JsonProperty("name")
		private final String name;

		/** The bend points relative to the source. */
		@JsonProperty("points")
		private final List<Double> points;

		/** The propagated signal labels. */
		@JsonProperty("labels")
		private final List<String> labels;

		/** Constructor. */
		private LineData(SimulinkLine line, List<String> labels) {
			this.srcPort = line.getSrcPort() == null ? null : line.getSrcPort().getId();
			this.dstPort = line.getDstPort() == null ? null : line.getDstPort().getId();
			this.name = line.getParameter(SimulinkConstants.Parameter.NAME);
			this.points = parseNumbers(line.getParameter(SimulinkConstants.Parameter.POINTS));
			this.labels = labels;
		}
	}
}
