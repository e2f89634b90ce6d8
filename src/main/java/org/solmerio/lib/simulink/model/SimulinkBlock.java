package org.solmerio.lib.simulink.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.lib.simulink.model.stateflow.StateflowChart;

/**
 * A block of a Simulink model. Subsystems hold their sub-blocks and the lines between them; the ports of a block are
 * kept by index.
 */
public class SimulinkBlock extends SimulinkElementBase {

	/** The sub-blocks by name. */
	private final Map<String, SimulinkBlock> subBlocks = new LinkedHashMap<>();

	/** The lines inside this (sub)system. */
	private final List<SimulinkLine> lines = new ArrayList<>();

	/** The input ports by index. */
	private final Map<String, SimulinkInPort> inPorts = new LinkedHashMap<>();

	/** The output ports by index. */
	private final Map<String, SimulinkOutPort> outPorts = new LinkedHashMap<>();

	/** The Stateflow chart if this block is a chart, otherwise <code>null</code>. */
	private StateflowChart stateflowChart;

	/** Returns the block type. */
	public String getType() {
		return getParameter(SimulinkConstants.Parameter.BLOCK_TYPE);
	}

	/** Returns whether the block has the given type. */
	public boolean isOfType(String type) {
		return Objects.equals(type, getType());
	}

	/** Returns the type of the referenced library block (for references) or <code>null</code>. */
	public String getSourceType() {
		return getParameter(SimulinkConstants.Parameter.SOURCE_TYPE);
	}

	/** Returns whether the block has the given source type. */
	public boolean isOfSourceType(String sourceType) {
		return Objects.equals(sourceType, getSourceType());
	}

	/** Returns the qualified name of the referenced library block or <code>null</code>. */
	public String getSourceBlock() {
		return getParameter(SimulinkConstants.Parameter.SOURCE_BLOCK);
	}

	/** Returns the information about the referenced library block or <code>null</code> if there is none. */
	public ReferencedBlockInfo getReferencedBlockInfo() {
		String sourceBlock = getSourceBlock();
		if (sourceBlock == null) {
			return null;
		}
		return new ReferencedBlockInfo(sourceBlock, getModel());
	}

	/** Returns the sub-block with the given name or <code>null</code>. */
	public SimulinkBlock getSubBlock(String name) {
		return subBlocks.get(name);
	}

	/** Returns the sub-blocks. */
	public Collection<SimulinkBlock> getSubBlocks() {
		return Collections.unmodifiableCollection(subBlocks.values());
	}

	/** Adds a sub-block. */
	public void addSubBlock(SimulinkBlock block) {
		block.setParent(this);
		subBlocks.put(block.getName(), block);
	}

	/** Returns whether the block has sub-blocks. */
	public boolean hasSubBlocks() {
		return !subBlocks.isEmpty();
	}

	/** Returns the lines inside this (sub)system. */
	public List<SimulinkLine> getContainedLines() {
		return Collections.unmodifiableList(lines);
	}

	/** Adds a line inside this (sub)system. */
	public void addContainedLine(SimulinkLine line) {
		lines.add(line);
	}

	/** Returns the input ports. */
	public Collection<SimulinkInPort> getInPorts() {
		return Collections.unmodifiableCollection(inPorts.values());
	}

	/** Returns the output ports. */
	public Collection<SimulinkOutPort> getOutPorts() {
		return Collections.unmodifiableCollection(outPorts.values());
	}

	/** Returns the input port with the given index or <code>null</code>. */
	public SimulinkInPort getInPort(String index) {
		return inPorts.get(index);
	}

	/** Returns the output port with the given index or <code>null</code>. */
	public SimulinkOutPort getOutPort(String index) {
		return outPorts.get(index);
	}

	/** Returns the input port with the given index, creating it if needed. */
	public SimulinkInPort getOrCreateInPort(String index) {
		return inPorts.computeIfAbsent(index, key -> new SimulinkInPort(this, key));
	}

	/** Returns the output port with the given index, creating it if needed. */
	public SimulinkOutPort getOrCreateOutPort(String index) {
		return outPorts.computeIfAbsent(index, key -> new SimulinkOutPort(this, key));
	}

	/** Returns the Stateflow chart of this block or <code>null</code> if it is no chart. */
	public StateflowChart getStateflowChart() {
		return stateflowChart;
	}

	/** Sets the Stateflow chart of this block. */
	public void setStateflowChart(StateflowChart stateflowChart) {
		this.stateflowChart = stateflowChart;
	}

	/**
	 * The library block a reference refers to. A source block of the form "$bdroot/Path" lies in the model of the
	 * reference itself.
	 */
	public static class ReferencedBlockInfo {

		/** The prefix of source blocks in the model of the reference. */
		private static final String BDROOT_PREFIX = "$bdroot/";

		/** The qualified name of the referenced block. */
		private final String blockName;

		/** Constructor. */
		private ReferencedBlockInfo(String sourceBlock, SimulinkModel model) {
			if (sourceBlock.startsWith(BDROOT_PREFIX) && model != null) {
				sourceBlock = escapeName(model.getName()) + "/" + sourceBlock.substring(BDROOT_PREFIX.length());
			}
			this.blockName = sourceBlock;
		}

		/** Returns the qualified name of the referenced block. */
		public String getBlockName() {
			return blockName;
		}

		/** Returns the name of the library (model) the referenced block lies in. */
		public String getLibraryName() {
			int index = blockName.indexOf('/');
			if (index < 0) {
				return blockName;
			}
			return blockName.substring(0, index);
		}
	}
}
