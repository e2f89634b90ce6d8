package org.solmerio.engine.controlflowgraph;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The variables that a node of the control flow graph declares, writes and
 * reads.
 */
public class VariableReadWriteInfo {

	/** Names of the variables read. */
	private final Set<String> reads = new LinkedHashSet<>();

	/** Names of the variables written. */
	private final Set<String> writes = new LinkedHashSet<>();

	/** Names of the variables declared. */
	private final Set<String> declarations = new LinkedHashSet<>();

	/** Returns the (modifiable) names of the variables read. */
	public Set<String> getReads() {
		return reads;
	}

	/** Returns the (modifiable) names of the variables written. */
	public Set<String> getWrites() {
		return writes;
	}

	/** Returns the (modifiable) names of the variables declared. */
	public Set<String> getDeclarations() {
		return declarations;
	}

	@Override
	public String toString() {
		return "declares " + declarations + ", writes " + writes + ", reads " + reads;
	}
}
