package com.melnevo.index.report.parser;

/** Thrown if an external analysis report cannot be parsed. */
public class ReportParserException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ReportParserException(String message) {
		super(message);
	}

	/** Constructor. */
	public ReportParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
