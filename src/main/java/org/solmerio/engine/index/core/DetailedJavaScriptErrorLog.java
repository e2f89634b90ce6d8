/*
 * Detailed log entry for JavaScript errors; DetailedLogEntryBase maps the JSON type name
 * DetailedJavaScriptErrorLog to it, and it adds nothing beyond the timestamp and logging events
 * the base class keeps.
 */
package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Store for JavaScript error log details. */
@IndexValueClass
public class DetailedJavaScriptErrorLog extends DetailedLogEntryBase {

	private static final long serialVersionUID = 1L;

	/** Constructor */
	@JsonCreator
	public DetailedJavaScriptErrorLog(@JsonProperty("timestamp") long timestamp,
			@JsonProperty(LOGGING_EVENTS_PROPERTY_NAME) Collection<LoggingEventTransport> loggingEvents) {
		super(timestamp, loggingEvents);
	}
}
