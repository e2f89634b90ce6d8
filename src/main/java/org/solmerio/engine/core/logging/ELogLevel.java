package org.solmerio.engine.core.logging;

import org.apache.logging.log4j.Level;

/**
 * Log levels, in ascending order of severity.
 */
public enum ELogLevel {

	/** Debug messages. */
	DEBUG(Level.DEBUG),

	/** Informational messages. */
	INFO(Level.INFO),

	/** Warnings. */
	WARN(Level.WARN),

	/** Errors. */
	ERROR(Level.ERROR),

	/** Fatal errors. */
	FATAL(Level.FATAL),

	/** Nothing is logged. */
	OFF(Level.OFF);

	/** The corresponding Log4j level. */
	private final Level log4JLevel;

	ELogLevel(Level log4JLevel) {
		this.log4JLevel = log4JLevel;
	}

	/** Returns the corresponding Log4j level. */
	public Level getLog4JLevel() {
		return log4JLevel;
	}

	/**
	 * Returns the level for the given Log4j level. Levels below {@link #DEBUG} (e.g. TRACE) map
	 * to {@link #DEBUG}.
	 */
	static ELogLevel fromLog4JLevel(Level level) {
		ELogLevel result = DEBUG;
		for (ELogLevel logLevel : values()) {
			// Log4j levels compare inversely: FATAL is "less specific" than DEBUG.
			if (level.isMoreSpecificThan(logLevel.log4JLevel)) {
				result = logLevel;
			}
		}
		return result;
	}
}
