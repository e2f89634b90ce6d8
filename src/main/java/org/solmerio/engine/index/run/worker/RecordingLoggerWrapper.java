/*
 * Reads back what the log appender has recorded (per-level counts, transport objects and raw log4j
 * events) through its static accessors, once the constructor has initialized the appender.
 */
package org.solmerio.engine.index.run.worker;

import org.apache.logging.log4j.core.LogEvent;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * This class wraps the recording functionality of {@link MelnevoLogAppender}.
 */
public class RecordingLoggerWrapper implements IRecordingLoggerWrapper {

	/**
	 * Initializes the {@link MelnevoLogAppender} in order to ensure it is installed.
	 */
	public RecordingLoggerWrapper() {
		MelnevoLogAppender.init();
	}

	@Override
	public int getMessageCount(ELogLevel level) {
		// The appender counts by log4j level, so the engine level is mapped to its log4j
		// counterpart first.
		return MelnevoLogAppender.getEventCount(level.getLog4JLevel());
	}

	@Override
	public UnmodifiableList<LoggingEventTransport> getMessages() {
		// The appender's transport list is wrapped so callers cannot modify it.
		return CollectionUtils.asUnmodifiable(MelnevoLogAppender.getLogEventTransports());
	}

	@Override
	public UnmodifiableList<LogEvent> getLog4jMessages() {
		return MelnevoLogAppender.getLogEvents();
	}
}
