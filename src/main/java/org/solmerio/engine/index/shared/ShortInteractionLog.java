/*
 * Condenses a Log4j interaction event into a storable entry holding a trigger name, project,
 * scheduling commit and message text, plus a target URL and id when the event carries an
 * InteractionLogMessage. convert builds one entry per event, all sharing the same trigger, commit
 * and project. The JSON constructor restores the stored fields without reformatting them. All the
 * fields feed the filter criteria, toString and appendFields.
 */
package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.message.Message;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Short version of {@link InteractionLogEntry}.
 */
@IndexValueClass
public class ShortInteractionLog extends ShortLogEntryBase {

	private static final String SCHEDULING_COMMIT_PROPERTY_NAME = "schedulingCommit";

	private static final String TRIGGER_NAME_PROPERTY_NAME = "triggerName";

	private static final String TARGET_URL_PROPERTY_NAME = "targetUrl";

	private static final String TARGET_ID_PROPERTY_NAME = "targetId";

	private static final String MESSAGE_PROPERTY_NAME = "message";

	@JsonProperty(MESSAGE_PROPERTY_NAME)
	private final String message;

	@JsonProperty(SCHEDULING_COMMIT_PROPERTY_NAME)
	private final @Nullable CommitDescriptor schedulingCommit;

	@JsonProperty(TRIGGER_NAME_PROPERTY_NAME)
	private final @Nullable String triggerName;

	@JsonProperty(TARGET_URL_PROPERTY_NAME)
	private final @Nullable String targetUrl;

	@JsonProperty(TARGET_ID_PROPERTY_NAME)
	private final @Nullable String targetId;

	/** Class version for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message of this interaction log or formatted message of the corresponding log event.
	 * @param timestamp the timestamp for the log entry. Same as {@link LogEvent#getTimeMillis()}.
	 */
	public ShortInteractionLog(long timestamp, @Nullable String triggerName, InternalProjectId projectId, CommitDescriptor schedulingCommit,
							   Message message) {
		// Fatal, error and warning counts are zero for every interaction entry, whichever
		// constructor builds it.
		super(timestamp, 0, 0, 0, projectId);
		this.triggerName = triggerName;
		// A null commit stays null; any other commit is passed through the CommitDescriptor copy
		// constructor before it is stored.
		if (schedulingCommit == null) {
			this.schedulingCommit = null;
		} else {
			this.schedulingCommit = new CommitDescriptor(schedulingCommit);
		}
		// Only an InteractionLogMessage supplies targetUrl and targetId; any other Message
		// contributes its formatted text, and both target fields are null.
		if (message instanceof InteractionLogMessage) {
			InteractionLogMessage interactionLogMessage = (InteractionLogMessage) message;
			this.message = formatTimestampsAsDates(interactionLogMessage.getMessage());
			targetUrl = interactionLogMessage.getTargetUrl();
			targetId = interactionLogMessage.getTargetId();
		} else {
			this.message = formatTimestampsAsDates(message.getFormattedMessage());
			targetUrl = null;
			targetId = null;
		}
	}

	/** Constructor for deserialization. */
	@JsonCreator
	@VisibleForTesting
	protected ShortInteractionLog(@JsonProperty("timestamp") long timestamp,
								  @JsonProperty(TRIGGER_NAME_PROPERTY_NAME) @Nullable String triggerName, @JsonProperty("projectName") PublicProjectId projectId,
								  @JsonProperty(SCHEDULING_COMMIT_PROPERTY_NAME) @Nullable CommitDescriptor schedulingCommit,
								  @JsonProperty(MESSAGE_PROPERTY_NAME) String message,
								  @JsonProperty(TARGET_URL_PROPERTY_NAME) @Nullable String targetUrl,
								  @JsonProperty(TARGET_ID_PROPERTY_NAME) @Nullable String targetId) {
		super(timestamp, 0, 0, 0, projectId);
		this.triggerName = triggerName;
		// Unlike the public constructor, this one stores the commit as given and keeps the message
		// as read, without calling formatTimestampsAsDates.
		this.schedulingCommit = schedulingCommit;
		this.message = message;
		this.targetUrl = targetUrl;
		this.targetId = targetId;
	}

	/** Returns a list of short log entries for the interaction log events. */
	public static List<ShortInteractionLog> convert(String triggerName,
													CommitDescriptor commitDescriptor, InternalProjectId project, List<LogEvent> interactionLogEvents) {
		ArrayList<ShortInteractionLog> shortInteractionLogs = new ArrayList<>();
		// Produces one entry per event, in input order, with each timestamp taken from
		// getTimeMillis; an empty event list gives an empty result.
		for (LogEvent logEvent : interactionLogEvents) {
			shortInteractionLogs.add(new ShortInteractionLog(logEvent.getTimeMillis(), triggerName, project,
					commitDescriptor, logEvent.getMessage()));
		}
		return shortInteractionLogs;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Joins the trigger, project, commit, message and both targets through StringUtils.concat;
		// the timestamp does not appear in this text.
		return StringUtils.concat(Arrays.asList(triggerName, getProjectId()
				, schedulingCommit, message, targetUrl, targetId));
	}

	/** {@inheritDoc} */
	@Override
	protected Stream<String> getFilterCriteria() {
		// A null commit becomes an empty string, but a null triggerName, targetUrl or targetId
		// enters the stream as null.
		return Stream.concat(super.getFilterCriteria(),
				Stream.of(triggerName, Optional.ofNullable(schedulingCommit).map(CommitDescriptor::toString)
						.orElse(""), message, targetUrl, targetId));
	}

	/** {@inheritDoc} */
	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);
		// Each field is followed by a space, and nulls print as the text null, so a trigger
		// "nightly" with no commit and no targets gives "nightly null msg null null ".
		builder.append(triggerName).append(" ").append(schedulingCommit).append(" ").append(message).append(" ")
				.append(targetUrl).append(" ").append(targetId).append(" ");
	}

	public String getMessage() {
		return message;
	}
}
