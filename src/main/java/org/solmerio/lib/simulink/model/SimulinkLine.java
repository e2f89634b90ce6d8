package org.solmerio.lib.simulink.model;

/**
 * A line (signal) from an output port to an input port. A branched line of the model file becomes one line per
 * destination. Either port may be <code>null</code> for lines that are not connected.
 */
public class SimulinkLine extends ParameterizedElement {

	/** The port the line starts at. */
	private final SimulinkOutPort srcPort;

	/** The port the line ends at. */
	private final SimulinkInPort dstPort;

	/** Creates the line and registers it at its ports. */
	public SimulinkLine(SimulinkOutPort srcPort, SimulinkInPort dstPort) {
		this.srcPort = srcPort;
		this.dstPort = dstPort;
		if (srcPort != null) {
			srcPort.addLine(this);
		}
		if (dstPort != null) {
			dstPort.setLine(this);
		}
	}

	/** Returns the port the line starts at or <code>null</code>. */
	public SimulinkOutPort getSrcPort() {
		return srcPort;
	}

	/** Returns the port the line ends at or <code>null</code>. */
	public SimulinkInPort getDstPort() {
		return dstPort;
	}

	@Override
	public String toString() {
		return srcPort + " -> " + dstPort;
	}
}
