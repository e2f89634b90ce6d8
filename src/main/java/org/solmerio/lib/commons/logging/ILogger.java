package org.solmerio.lib.commons.logging;

/**
 * A logger that helpers can report to without depending on a logging framework.
 */
public interface ILogger {

	/** Logs an error message. */
	void error(String message);
}
