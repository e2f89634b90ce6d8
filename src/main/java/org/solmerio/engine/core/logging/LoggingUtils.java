package org.solmerio.engine.core.logging;

import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;

import org.apache.logging.log4j.core.LogEvent;
import org.solmerio.engine.index.shared.InteractionLogMessage;

/**
 * Utility methods for recorded Log4j events.
 */
public class LoggingUtils {

	/** Returns whether the event records a user interaction. */
	public static boolean isInteractionLog(LogEvent event) {
		return event.getMessage() instanceof InteractionLogMessage;
	}

	/** Returns whether the event records a parse problem. */
	public static boolean isParseLog(LogEvent event) {
		return event.getMessage() instanceof ParseLogMessage;
	}
}
