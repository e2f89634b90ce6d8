package org.solmerio.engine.core.logging;

/**
 * Base class for loggers that log messages with an {@link ELogLevel}.
 */
public abstract class SolmeRioLoggerBase {

	/** Returns the minimal level of messages that are logged. */
	public abstract ELogLevel getMinLogLevel();

	/** Logs the message. */
	public abstract void log(ELogLevel level, Object message);

	/** Logs the message with the throwable. */
	public abstract void log(ELogLevel level, Object message, Throwable throwable);
}
