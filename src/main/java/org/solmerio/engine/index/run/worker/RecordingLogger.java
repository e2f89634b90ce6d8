/*
 * Forwards each log call to a log4j logger after mapping the ELogLevel to its log4j level. Message
 * counts and recorded messages are read back from static methods of MelnevoLogAppender, not from
 * fields of this object. The constructor sets up that appender before any getter queries it.
 */
package org.solmerio.engine.index.run.worker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.SolmeRioLoggerBase;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Implementation of {@link IRecordingLogger} that uses {@link MelnevoLogAppender} to record messages. */
public class RecordingLogger extends SolmeRioLoggerBase implements IRecordingLogger {

	/** Logger for forwarding all log messages. */
	private final Logger logger = LogManager.getLogger();

	/** Constructor ensures appender is initialized. */
	public RecordingLogger() {
		// Runs on every construction so the appender is ready before getMessageCount or
		// getMessages read from it.
		MelnevoLogAppender.init();
	}

	@Override
	public ELogLevel getMinLogLevel() {
		// Fixed at INFO; nothing in this class changes it.
		return ELogLevel.INFO;
	}

	@Override
	public void log(ELogLevel level, Object message) {
		logger.log(level.getLog4JLevel(), message);
	}

	@Override
	public void log(ELogLevel level, Object message, Throwable throwable) {
		logger.log(level.getLog4JLevel(), message, throwable);
	}

	@Override
	public int getMessageCount(ELogLevel level) {
		// The count is taken from the appender for the log4j level that matches the given level.
		return MelnevoLogAppender.getEventCount(level.getLog4JLevel());
	}

	@Override
	public UnmodifiableList<LoggingEventTransport> getMessages() {
		// Wrapped so callers receive an unmodifiable list of the appender's recorded events.
		return CollectionUtils.asUnmodifiable(MelnevoLogAppender.getLogEventTransports());
	}
}
