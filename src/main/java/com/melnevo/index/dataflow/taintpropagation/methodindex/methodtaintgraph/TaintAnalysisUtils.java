package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.util.List;

import org.solmerio.engine.commons.findings.StatementPathElement;

/** Utilities for the statement paths of taint analysis findings. */
public class TaintAnalysisUtils {

	/**
	 * Returns the sinks of the statement path of a taint finding, that is the statements where the tainted value
	 * arrives: the end of the path (empty for an empty path).
	 */
	public static List<StatementPathElement> getSinks(List<StatementPathElement> statementPath) {
		if (statementPath.isEmpty()) {
			return List.of();
		}
		return List.of(statementPath.get(statementPath.size() - 1));
	}
}
