package org.solmerio.engine.index.run.worker;

import org.apache.logging.log4j.core.LogEvent;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Gives access to the messages recorded while a request or job ran. */
public interface IRecordingLoggerWrapper {

	/** Returns the number of recorded messages of the given level. */
	int getMessageCount(ELogLevel level);

	/** Returns the recorded messages. */
	UnmodifiableList<LoggingEventTransport> getMessages();

	/** Returns the recorded messages as log4j events. */
	UnmodifiableList<LogEvent> getLog4jMessages();
}
