package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;

/**
 * Base class of coverage probes: a measured point of code (e.g. a condition for MC/DC) on a (1-based) line. Kinds
 * of probes add what they measure.
 */
public abstract class CoverageProbeBase implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The line of the probe. */
	private int line;

	/** Constructor. */
	protected CoverageProbeBase(int line) {
		this.line = line;
	}

	/** @see #line */
	public int getLine() {
		return line;
	}

	/** @see #line */
	public void setLine(int line) {
		this.line = line;
	}
}
