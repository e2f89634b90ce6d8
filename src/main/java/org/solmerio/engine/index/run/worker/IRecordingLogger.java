package org.solmerio.engine.index.run.worker;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** A logger that records the messages logged through it for later inspection. */
public interface IRecordingLogger {

	/** Returns the number of recorded messages of the given level. */
	int getMessageCount(ELogLevel level);

	/** Returns the recorded messages. */
	UnmodifiableList<LoggingEventTransport> getMessages();
}
