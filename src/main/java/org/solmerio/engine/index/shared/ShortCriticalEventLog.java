/*
 * Condenses a critical event into a short service log: the shared service-call fields go to
 * ShortServiceLog, and an event message and an optional rollback UUID are added here. All three
 * constructors store the message as returned by formatTimestampsAsDates, and both added fields
 * join the filter criteria and the rendered text.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Simplified log entry for critical events, like rollbacks. Like all other
 * short service logs, it allows us to group errors thrown from a service call.
 */
@IndexValueClass
public class ShortCriticalEventLog extends ShortServiceLog {

	/** Class version for serialization. */
	private static final long serialVersionUID = 1L;

	private static final String EVENT_MESSAGE_PROPERTY_NAME = "eventMessage";

	private static final String ROLLBACK_ID_PROPERTY_NAME = "rollbackId";

	/**
	 * Stored as returned by formatTimestampsAsDates rather than as the caller passed it.
	 */
	@JsonProperty(EVENT_MESSAGE_PROPERTY_NAME)
	private final String eventMessage;

	/**
	 * Null when no rollback is linked; Jackson leaves it null when the property is missing from
	 * the JSON.
	 */
	@JsonProperty(ROLLBACK_ID_PROPERTY_NAME)
	private final @Nullable UUID rollbackId;

	/** Constructor. */
	public ShortCriticalEventLog(long timestamp, String target, String httpMethod, String username, String eventMessage,
								 String parameters, int fatalCount, int errorCount, int warningCount,
								 InternalProjectId projectId, UUID rollbackId) {
		super(timestamp, target, httpMethod, username, parameters, fatalCount, errorCount, warningCount, projectId);

		this.eventMessage = formatTimestampsAsDates(eventMessage);
		this.rollbackId = rollbackId;
	}

	/** Constructor to use from JSON. */
	@JsonCreator
	@VisibleForTesting
	protected ShortCriticalEventLog(@JsonProperty("timestamp") long timestamp,
									@JsonProperty("target") String target,
									@JsonProperty("httpMethod") String httpMethod,
									@JsonProperty("username") String username,
									@JsonProperty(EVENT_MESSAGE_PROPERTY_NAME) String eventMessage,
									@JsonProperty("parameters") String parameters,
									@JsonProperty("fatalCount") int fatalCount,
									@JsonProperty("errorCount") int errorCount,
									@JsonProperty("warningCount") int warningCount,
									@JsonProperty("projectName") PublicProjectId projectId,
									@JsonProperty(ROLLBACK_ID_PROPERTY_NAME) UUID rollbackId) {
		// Takes a PublicProjectId read from the "projectName" property, while the other two
		// constructors take an InternalProjectId.
		super(timestamp, target, httpMethod, username, parameters, fatalCount, errorCount,
				warningCount, projectId);
		// Formatting also runs on deserialization, so text that was already formatted when written
		// passes through formatTimestampsAsDates a second time.
		this.eventMessage = formatTimestampsAsDates(eventMessage);
		this.rollbackId = rollbackId;
	}

	/** Creates a short critical service log from the calling service log. */
	public ShortCriticalEventLog(ShortServiceLog criticalService, String eventMessage,
								 InternalProjectId projectId, UUID rollbackId) {
		// Copies timestamp, target, method, user, parameters and the three counts from the given
		// log, but takes the project id from the argument rather than from criticalService.
		super(criticalService.getTimestamp(), criticalService.getTarget(),
				criticalService.httpMethod, criticalService.username, criticalService.parameters,
				criticalService.getFatalCount(), criticalService.getErrorCount(),
				criticalService.getWarningCount(), projectId);

		this.eventMessage = formatTimestampsAsDates(eventMessage);
		this.rollbackId = rollbackId;
	}

	public String getEventMessage() {
		return eventMessage;
	}

	public @Nullable UUID getRollbackId() {
		return rollbackId;
	}

	@Override
	protected Stream<String> getFilterCriteria() {
		// A null rollbackId is turned into an empty string rather than null before it joins the
		// inherited criteria.
		return Stream.concat(super.getFilterCriteria(),
				Stream.of(eventMessage, Optional.ofNullable(rollbackId).map(UUID::toString).orElse("")));
	}

	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);
		// With no rollback this prints, for example, "disk full (null) ", because StringBuilder
		// appends a null reference as the text null.
		builder.append(eventMessage).append(" (").append(rollbackId).append(") ");
	}

}
