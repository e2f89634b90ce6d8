package com.melnevo.service.metrics.treemap.builder;

/** Thrown if a treemap can't be built from the data, e.g. if there is none or too much. */
public class TreeMapBuilderException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TreeMapBuilderException(String message) {
		super(message);
	}

	/** Constructor. */
	public TreeMapBuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
