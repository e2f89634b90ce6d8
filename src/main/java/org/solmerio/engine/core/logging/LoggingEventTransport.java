package org.solmerio.engine.core.logging;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.core.LogEvent;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A serializable log message with its level and timestamp, as stored in detailed logs.
 */
public class LoggingEventTransport implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The message, including the stack trace of an attached exception. */
	@JsonProperty("message")
	private final String message;

	/** The level. */
	@JsonProperty("level")
	private final ELogLevel level;

	/** The time (ms) of the event. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Constructor. */
	@JsonCreator
	public LoggingEventTransport(@JsonProperty("message") String message, @JsonProperty("level") ELogLevel level,
			@JsonProperty("timestamp") long timestamp) {
		this.message = message;
		this.level = level;
		this.timestamp = timestamp;
	}

	/** Converts the given Log4j events. */
	public static List<LoggingEventTransport> convertFromLog4j(List<LogEvent> events) {
		List<LoggingEventTransport> result = new ArrayList<>(events.size());
		for (LogEvent event : events) {
			String message = event.getMessage().getFormattedMessage();
			if (event.getThrown() != null) {
				message += "\n" + StringUtils.obtainStackTrace(event.getThrown());
			}
			result.add(new LoggingEventTransport(message, ELogLevel.fromLog4JLevel(event.getLevel()),
					event.getTimeMillis()));
		}
		return result;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the level. */
	public ELogLevel getLevel() {
		return level;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof LoggingEventTransport that)) {
			return false;
		}
		return timestamp == that.timestamp && level == that.level && Objects.equals(message, that.message);
	}

	@Override
	public int hashCode() {
		return Objects.hash(message, level, timestamp);
	}

	@Override
	public String toString() {
		return level + ": " + message;
	}
}
