package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.TimestampedObjectBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Base class for detailed log entries. */
@ExportToTypeScript
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = DetailedWorkerLog.class)
@JsonSubTypes({ @JsonSubTypes.Type(value = DetailedJavaScriptErrorLog.class, name = "DetailedJavaScriptErrorLog"),
		@JsonSubTypes.Type(value = DetailedServiceLog.class, name = "DetailedServiceLog"),
		@JsonSubTypes.Type(value = DetailedWorkerLog.class, name = "DetailedWorkerLog"), })
@IndexValueClass
public abstract class DetailedLogEntryBase extends TimestampedObjectBase {

	// JSON without a "type" property is read as DetailedWorkerLog, because it is the defaultImpl.
	private static final long serialVersionUID = 1L;

	// Subclass @JsonCreator parameters use this name. It must stay equal to the field's property,
	// or serialized events will not bind back.
	protected static final String LOGGING_EVENTS_PROPERTY_NAME = "loggingEvents";

	/** Collection of the logging events linked to the logged occurrence */
	@JsonProperty(LOGGING_EVENTS_PROPERTY_NAME)
	private final List<LoggingEventTransport> loggingEvents = new ArrayList<>();

	/** Constructor */
	protected DetailedLogEntryBase(long timestamp, Collection<LoggingEventTransport> loggingEvents) {
		super(timestamp);
		// The events are copied into this object's own list. A null collection throws a
		// NullPointerException here.
		this.loggingEvents.addAll(loggingEvents);
	}

	/** Returns the logged events */
	public UnmodifiableList<LoggingEventTransport> getLoggingEvents() {
		// Callers get a read-only view, so the stored events cannot be changed from outside.
		return CollectionUtils.asUnmodifiable(loggingEvents);
	}

	/**
	 * Matches the given pattern against one of the relevant filter criteria. Returns true iff one of them matches.
	 *
	 * @param pattern
	 *            A pattern to filter by
	 */
	public final boolean matches(Pattern pattern) {
		// find() accepts a match anywhere in a criterion, not only the whole string. Null criteria
		// are skipped.
		return getFilterCriteria().filter(Objects::nonNull).map(pattern::matcher).anyMatch(Matcher::find);
	}

	/**
	 * Filter criteria for filtering the workers runs. Includes the relevant fields converted to string. Can be
	 * overwritten by subclasses.
	 */
	protected Stream<String> getFilterCriteria() {
		long timestamp = getTimestamp();
		// The timestamp is offered both as raw milliseconds and as Date.toString() text in the JVM
		// default time zone, so either form can be searched.
		return Stream.concat(Stream.of(Long.toString(timestamp), new Date(timestamp).toString()),
				loggingEvents.stream().flatMap(event -> Stream.of(event.getMessage())));
	}

	/** Returns a formatted log entry */
	public String getFormattedLogEntry() {
		StringBuilder logEntry = new StringBuilder();
		appendFields(logEntry);
		return logEntry.toString();
	}

	/**
	 * Appends a formatted string representation of the entry to the given {@link StringBuilder} instance.
	 */
	protected void appendFields(StringBuilder builder) {
		// Each event becomes two spaces, level, a space, two spaces, message and a newline.
		for (LoggingEventTransport event : loggingEvents) {
			builder.append("  ").append(event.getLevel()).append(" ");
			builder.append("  ").append(event.getMessage());
			builder.append("\n");
		}
	}

}
