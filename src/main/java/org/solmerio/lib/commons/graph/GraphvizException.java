package org.solmerio.lib.commons.graph;

/** Thrown if Graphviz fails to lay out a graph. */
public class GraphvizException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public GraphvizException(String message) {
		super(message);
	}

	/** Constructor. */
	public GraphvizException(String message, Throwable cause) {
		super(message, cause);
	}
}
