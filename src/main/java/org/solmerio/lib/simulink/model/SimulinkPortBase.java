package org.solmerio.lib.simulink.model;

/** Base class of the ports of a block. The index of a port is its number (starting at "1") as a string. */
public abstract class SimulinkPortBase extends ParameterizedElement {

	/** The block the port belongs to. */
	private final SimulinkBlock block;

	/** The index of the port. */
	private final String index;

	/** Constructor. */
	protected SimulinkPortBase(SimulinkBlock block, String index) {
		this.block = block;
		this.index = index;
	}

	/** Returns the block the port belongs to. */
	public SimulinkBlock getBlock() {
		return block;
	}

	/** Returns the index of the port. */
	public String getIndex() {
		return index;
	}

	/** Returns the id of the port: the id of the block, a colon, "in" or "out", and the index. */
	public abstract String getId();

	@Override
	public String toString() {
		return getId();
	}
}
