package com.melnevo.index.issues;

/** Signals that an issue tracker could not be accessed or answered with an error. */
public class BugTrackerException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BugTrackerException(String message) {
		super(message);
	}

	/** Constructor. */
	public BugTrackerException(String message, Throwable cause) {
		super(message, cause);
	}
}
