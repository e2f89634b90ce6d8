package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A Melnevo Issue is a wrapper for issue data extracted from different issue trackers.
 * It contains a unique {@link MelnevoIssueId} and a timestamp to determine when it was
 * created. Furthermore, it contains all information about the extracted issue data.
 */
@ExportToTypeScript
public class MelnevoIssue implements Serializable, Comparable<MelnevoIssue> {

	/**
	 * A unique ID for an {@link MelnevoIssue}. This is required to be able to manage
	 * multiple issues from issue trackers with the same ID. The ID consists of a
	 * connectorID, which refers to the issue tracker (defined in the project
	 * configuration) this issue originated from, and the external ID of the issue in
	 * that tracker.
	 */
	@ExportToTypeScript
	public static class MelnevoIssueId implements Serializable, Comparable<MelnevoIssueId> {

		/** SVUID */
		private static final long serialVersionUID = 1L;

		/** The separator between the {@link #connectorId} and {@link #externalId} */
		public static final String SEPARATOR = "|";

		/** A description of the correct format for the IDs of Melnevo issues */
		public static final String FORMAT_DESCRIPTION = "The format is the connector ID of the originating issue tracker/requirements management tool "
				+ "(as specified in the connector settings in the project configuration), followed by the "
				+ "separator '" + SEPARATOR + "', followed by the ID of the issue, as it is provided by the external "
				+ "issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported using an "
				+ "issue tracker connector with the connector ID \"issues1\". " + "The expected ID is then \"issues1"
				+ SEPARATOR + "TS-123\".";

		private static final String INTERNAL_ID_PROPERTY = "internalId";

		private static final String CONNECTOR_ID_PROPERTY = "connectorId";

		private static final String EXTERNAL_ID_PROPERTY = "externalId";

		/** The combined ID of this id */
		@JsonProperty(INTERNAL_ID_PROPERTY)
		private final String internalId;

		/** The ID of the connector that imported this issue */
		@JsonProperty(CONNECTOR_ID_PROPERTY)
		private final String connectorId;

		/**
		 * The issue ID as used inside the imported ITS using this id. This is expected to
		 * actually be unique when combined with the {@link #connectorId}
		 */
		@JsonProperty(EXTERNAL_ID_PROPERTY)
		private final String externalId;

		/** Constructor */
		@JsonCreator
		MelnevoIssueId(@JsonProperty(INTERNAL_ID_PROPERTY) String internalId,
				@JsonProperty(CONNECTOR_ID_PROPERTY) String connectorId, @JsonProperty(EXTERNAL_ID_PROPERTY) String externalId) {
			// A deserialized internalId is kept as given. It is neither recomputed nor checked
			// against connectorId and externalId, and empty values pass.
			CCSMAssert.isNotNull(internalId, () -> "Expected \"%s\" to be not null".formatted(INTERNAL_ID_PROPERTY));
			CCSMAssert.isNotNull(connectorId, () -> "Expected \"%s\" to be not null".formatted(CONNECTOR_ID_PROPERTY));
			CCSMAssert.isNotNull(externalId, () -> "Expected \"%s\" to be not null".formatted(EXTERNAL_ID_PROPERTY));

			this.internalId = internalId;
			this.connectorId = connectorId;
			this.externalId = externalId;
		}

		/** Constructor */
		public MelnevoIssueId(String connectorId, String externalId) {
			CCSMAssert.isNotEmpty(connectorId, () -> "Expected \"%s\" to be not empty".formatted(CONNECTOR_ID_PROPERTY));
			CCSMAssert.isNotEmpty(externalId, () -> "Expected \"%s\" to be not empty".formatted(EXTERNAL_ID_PROPERTY));

			this.connectorId = connectorId;
			this.externalId = externalId;
			this.internalId = computeInternalId(connectorId, externalId);
		}

		/**
		 * Constructs an {@link MelnevoIssueId} from an internal ID
		 *
		 * @param value
		 *            the internalID to parse
		 * @return the {@link MelnevoIssueId}
		 * @throws IllegalArgumentException
		 *             if the internal id does not contain {@link #SEPARATOR}. See
		 *             {@link #isValidInternalId(String)} for the corresponding check.
		 */
		public static MelnevoIssueId fromInternalId(String value) {
			CCSMAssert.isNotNull(value, () -> "Expected \"%s\" to be not null".formatted("value"));
			// Splits at the first separator. computeInternalId keeps the separator out of
			// connector ids, so the connector part is always recovered, while the external id may
			// contain further separators: "issues1|TS-1|a" gives "issues1" and "TS-1|a". An empty
			// part, as in "|TS-1", fails the assertions of the public constructor.
			int separatorIndex = value.indexOf(SEPARATOR);
			if (separatorIndex < 0) {
				throw new IllegalArgumentException(
						"\"%s\" is not a valid %s. Must adhere to the format \"<connectorId>|<issueId>\"".formatted(value,
								MelnevoIssueId.class.getSimpleName()));
			}

			String connectorId = value.substring(0, separatorIndex);
			String externalId = value.substring(separatorIndex + 1);

			return new MelnevoIssueId(connectorId, externalId);
		}

		/** Returns whether the given internal id is valid and can therefore be used */
		public static boolean isValidInternalId(String value) {
			// Only checks that the separator is present. fromInternalId additionally needs both
			// parts to be non-empty.
			return value.contains(SEPARATOR);
		}

		/**
		 * Constructs an {@link MelnevoIssueId} with the same connector but a different
		 * external id
		 */
		public MelnevoIssueId withExternalId(String externalId) {
			// The new external id must be non-empty, as the public constructor asserts.
			return new MelnevoIssueId(connectorId, externalId);
		}

		/** @return the internalId of this {@link MelnevoIssueId} */
		public String getInternalId() {
			return internalId;
		}

		/** @return the connectorId of this {@link MelnevoIssueId} */
		public String getConnectorId() {
			return connectorId;
		}

		/** @return the externalId of this {@link MelnevoIssueId} */
		public String getExternalId() {
			return externalId;
		}

		@Override
		public int compareTo(@NonNull MelnevoIssueId o) {
			// Orders by external id, then by connector, both case-sensitive, so ids that equals
			// treats as the same can still compare as different.
			int compare = externalId.compareTo(o.externalId);
			if (compare == 0) {
				compare = connectorId.compareTo(o.connectorId);
			}
			return compare;
		}

		@Override
		public String toString() {
			return internalId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			MelnevoIssueId id = (MelnevoIssueId) o;
			// Compares only the internal id, ignoring case, so "issues1|TS-1" equals
			// "ISSUES1|ts-1". hashCode lowercases to match.
			return internalId.equalsIgnoreCase(id.internalId);
		}

		@Override
		public int hashCode() {
			// Case-insensitive, consistent with equals
			return Objects.hash(internalId.toLowerCase(Locale.ROOT));
		}

		/** Computes the internal id from the provided connector and external id */
		public static String computeInternalId(String connectorId, String externalId) {
			// Keeping the separator out of connector ids is what lets fromInternalId split at the
			// first one. For example, "issues1" and "TS-123" give "issues1|TS-123".
			CCSMAssert.isFalse(connectorId.contains(SEPARATOR),
					() -> "Connector ID \"%s\" must not contain \"%s\"".formatted(connectorId, SEPARATOR));
			return connectorId + SEPARATOR + externalId;
		}

	}

	private static final long serialVersionUID = 1L;

	/** The value-separator used for collection custom fields. */
	public static final String VALUE_SEPARATOR = ",";

	/**
	 * The ID of this issue. We use string IDs as we do not know the format used in the
	 * issue tracker.
	 */
	@JsonProperty("id")
	private final MelnevoIssueId id;

	/** The subject (one-line summary) for this issue. */
	@JsonProperty("subject")
	private String subject;

	/** The name of the assignee for this issue. */
	@JsonProperty("assignee")
	private String assignee;

	/** The author of this issue */
	@JsonProperty("author")
	private String author;

	/** The description of this issue. */
	@JsonProperty("description")
	private String description;

	/** The date/time at which this issue was created. */
	@JsonProperty("created")
	private final long created;

	/** The date/time at which this issue was last modified. */
	@JsonProperty("updated")
	private long updated;

	/** The URL to see more information about this issue (like in Melnevo). */
	@JsonProperty("url")
	private final String url;

	/**
	 * List of field names this issue has. Custom field names distinguish between all
	 * issue types beyond name and summary (e.g. requirement, review, ...). Each field
	 * name must have a corresponding field-value: {@link #additionalFieldValues}
	 */
	@JsonProperty("additionalFieldNames")
	private final ArrayList<String> additionalFieldNames;

	/**
	 * List of field values this issue has. Each field value must have a corresponding
	 * field-name: {@link #additionalFieldNames}
	 */
	@JsonProperty("additionalFieldValues")
	private final ArrayList<String> additionalFieldValues;

	/**
	 * The internally used status name of this issue. Must be the exact name of the status
	 * set in the issue tracker.
	 */
	@JsonProperty("status")
	private String status;

	/**
	 * Indicates whether the issue is closed in the tracker. Can also be provided if no
	 * status information is given.
	 */
	@JsonProperty("closed")
	private boolean closed;

	/** The ID of this issue's parent issue. */
	@JsonProperty("parentId")
	private final @Nullable MelnevoIssueId parentId;

	/** Copy constructor. The additional field lists are copied. */
	public MelnevoIssue(MelnevoIssue from) {
		id = from.id;
		subject = from.subject;
		assignee = from.assignee;
		author = from.author;
		description = from.description;
		created = from.created;
		updated = from.updated;
		status = from.status;
		closed = from.closed;
		url = from.url;
		// Only the field lists are copied. The ids are shared, and MelnevoIssueId has only final
		// String fields.
		additionalFieldNames = new ArrayList<>(from.additionalFieldNames);
		additionalFieldValues = new ArrayList<>(from.additionalFieldValues);
		parentId = from.parentId;
	}

	@JsonCreator
	protected MelnevoIssue(@JsonProperty("id") MelnevoIssueId id, @JsonProperty("subject") String subject,
			@JsonProperty("assignee") String assignee, @JsonProperty("author") String author,
			@JsonProperty("description") String description, @JsonProperty("created") long created,
			@JsonProperty("updated") long updated, @JsonProperty("status") String status,
			@JsonProperty("closed") boolean closed, @JsonProperty("url") String url,
			@JsonProperty("additionalFieldNames") List<String> additionalFieldNames,
			@JsonProperty("additionalFieldValues") List<String> additionalFieldValues,
			@JsonProperty("parentId") @Nullable MelnevoIssueId parentId) {
		CCSMAssert.isNotNull(id, "An issue's ID must not be null or the empty string");

		this.id = id;
		// Null strings become empty here, so getters return "" rather than null until a setter
		// stores null.
		this.subject = StringUtils.emptyIfNull(subject);
		this.assignee = StringUtils.emptyIfNull(assignee);
		this.author = StringUtils.emptyIfNull(author);
		this.description = StringUtils.emptyIfNull(description);
		this.created = created;
		this.updated = updated;
		this.status = StringUtils.emptyIfNull(status);
		this.closed = closed;
		this.url = StringUtils.emptyIfNull(url);
		// Names and values are parallel lists paired by index, so their lengths must match. A null
		// list throws NullPointerException here.
		CCSMAssert.isTrue(additionalFieldNames.size() == additionalFieldValues.size(),
				"Lists for names and values of additional fields must have same length");
		// Copied so that setCustomField never changes the caller's lists.
		this.additionalFieldNames = new ArrayList<>(additionalFieldNames);
		this.additionalFieldValues = new ArrayList<>(additionalFieldValues);
		this.parentId = parentId;
	}

	/**
	 * Creates a new {@link MelnevoIssue}
	 * 
	 * @param id
	 *            The ID of this issue. We use string IDs as we do not know the format
	 *            used in the issue tracker. Identifies this issue.
	 * @param subject
	 *            The subject of this issue (one-line summary).
	 * @param assignee
	 *            The assignee this issue is assigned to.
	 * @param created
	 *            The time this issue was created.
	 * @param updated
	 *            The time when this issue was last updated. Should not be earlier than
	 *            the {@link #created} time.
	 * @param url
	 *            The URL to see more information about this issue (like in Melnevo).
	 * @param additionalFieldNames
	 *            List of field names this issue has. Custom field names distinguish
	 *            between all issue types beyond name and summary (e.g. requirement,
	 *            review, ...). Each field name must have a corresponding field-value:
	 *            {@link #additionalFieldValues}
	 * @param additionalFieldValues
	 *            List of field values this issue has. Each field value must have a
	 *            corresponding field-name: {@link #additionalFieldNames}
	 */
	public MelnevoIssue(MelnevoIssueId id, String subject, String assignee, String author, String description,
			long created, long updated, String status, boolean closed, String url, List<String> additionalFieldNames,
			List<String> additionalFieldValues, String parentExternalId) {
		this(id, subject, assignee, author, description, created, updated, status, closed, url, additionalFieldNames,
				additionalFieldValues, calculateParentMelnevoId(id, parentExternalId));
	}

	private static MelnevoIssueId calculateParentMelnevoId(MelnevoIssueId id, String parentExternalId) {
		// A parent is set only when the child id exists and the parent external id is non-empty.
		// The parent takes the child's connector: child "issues1|TS-5" with parent "TS-1" gives
		// "issues1|TS-1".
		return id != null && parentExternalId != null && !parentExternalId.isEmpty() ? id.withExternalId(parentExternalId) : null;
	}

	/**
	 * Constructs a minimal empty {@link MelnevoIssue}. This constructor is here to make
	 * mocking easier.
	 */
	public MelnevoIssue(MelnevoIssueId id, long created) {
		this(id, created, null, null);
	}

	/**
	 * Constructs a minimal {@link MelnevoIssue}. This constructor is here to make
	 * mocking easier.
	 */
	public MelnevoIssue(MelnevoIssueId id, long created, String assignee, String subject) {
		// The cast selects the constructor taking a parent id, because a bare null would match
		// both it and the overload taking a parent external id string. The updated time starts
		// equal to created.
		this(id, subject, assignee, null, null, created, created, null, false, null, Collections.emptyList(),
				Collections.emptyList(), (MelnevoIssueId) null);
	}

	/** Get the issue identifier for this issue. */
	public MelnevoIssueId getId() {
		return id;
	}

	/** Get the parent id for this issue. */
	public Optional<MelnevoIssueId> getParentId() {
		return Optional.ofNullable(parentId);
	}

	/** Returns the internal ID of this issue. */
	public String getIdAsString() {
		// Returns the internal id, such as "issues1|TS-123".
		return getId().toString();
	}

	/** Get the subject for this issue. */
	public String getSubject() {
		return subject;
	}

	/** Get the assignee for this issue. */
	public String getAssignee() {
		return assignee;
	}

	/** Get the author for this issue. */
	public String getAuthor() {
		return author;
	}

	/** Get the description for this issue. */
	public String getDescription() {
		return description;
	}

	/** Get the time this issue was created. */
	public long getCreated() {
		return created;
	}

	/**
	 * Returns the time this issue was last updated. This date must not be earlier than
	 * the {@link #getCreated()} time.
	 */
	public long getUpdated() {
		return updated;
	}

	/** Returns the current status of this issue. */
	public String getStatus() {
		return status;
	}

	/** Returns whether this issue has been closed. */
	public boolean isClosed() {
		return closed;
	}

	/** Get the URL of this issue (to Melnevo). */
	public String getUrl() {
		return url;
	}

	/** Returns the names of the additional fields in this issue. */
	public UnmodifiableList<String> getAdditionalFieldNames() {
		return CollectionUtils.asUnmodifiable(additionalFieldNames);
	}

	/** Returns the values of the additional fields in this issue. */
	public UnmodifiableList<String> getAdditionalFieldValues() {
		return CollectionUtils.asUnmodifiable(additionalFieldValues);
	}

	/**
	 * Returns the value of the field with the given name or null if no such field exists.
	 */
	public String getAdditionalFieldValue(String fieldName) {
		// The name match is exact and case-sensitive, and with duplicate names the first one wins.
		// A null fieldName throws NullPointerException.
		for (int i = 0; i < additionalFieldNames.size(); i++) {
			if (fieldName.contentEquals(additionalFieldNames.get(i))) {
				return additionalFieldValues.get(i);
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "Issue [id=" + id + ", subject=" + subject + ", assignee=" + assignee + ", author=" + author
				+ ", description=" + description + ", created=" + created + ", updated=" + updated + ", url=" + url
				+ ", additionalFieldNames" + "=" + additionalFieldNames + ", additionalFieldValues="
				+ additionalFieldValues + ", status=" + status + ", closed=" + closed + ", parentId=" + parentId + "]";
	}

	/** Orders issues by their {@link MelnevoIssueId}. */
	@Override
	public int compareTo(MelnevoIssue o) {
		// Only the id is compared, so issues with the same id but differing other fields order as
		// equal.
		return this.id.compareTo(o.id);
	}

	/** Overwrites the subject of this issue with the given value. */
	public void setSubject(String subject) {
		// Stored as given, null included. Unlike the constructor, this does not turn null into "".
		this.subject = subject;
	}

	/** Overwrites the assignee of this issue with the given value. */
	public void setAssignee(String assignee) {
		this.assignee = assignee;
	}

	/** Overwrites the author of this issue with the given value. */
	public void setAuthor(String author) {
		this.author = author;
	}

	/** Overwrites the description of this issue with the given value. */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Overwrites {@link #getUpdated()} of this issue with the given value. This date must
	 * not be earlier than the {@link #getCreated()} time.
	 */
	public void setUpdated(long updated) {
		this.updated = updated;
	}

	/** Overwrites the status of this issue with the given value. */
	public void setStatus(String status) {
		this.status = status;
	}

	/** Overwrites the closed-flag of this issue with the given value. */
	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/**
	 * Overwrites the value of an existing field with the given name. If the field does
	 * not exist, it will be added by this update.
	 */
	public void setCustomField(String name, String value) {
		// Updates the first entry with that name, and otherwise appends to both lists together so
		// they stay paired. A null name never matches and is appended.
		for (int i = 0; i < additionalFieldNames.size(); i++) {
			if (additionalFieldNames.get(i).equals(name)) {
				additionalFieldValues.set(i, value);
				return;
			}
		}

		additionalFieldNames.add(name);
		additionalFieldValues.add(value);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		MelnevoIssue issue = (MelnevoIssue) o;
		return created == issue.created && updated == issue.updated && closed == issue.closed
				&& Objects.equals(id, issue.id) && Objects.equals(subject, issue.subject)
				&& Objects.equals(assignee, issue.assignee) && Objects.equals(author, issue.author)
				&& Objects.equals(description, issue.description) && Objects.equals(url, issue.url)
				&& additionalFieldsEqual(issue) && Objects.equals(status, issue.status)
				&& Objects.equals(parentId, issue.parentId);
	}

	private boolean additionalFieldsEqual(MelnevoIssue issue) {
		// Fields compare as a name-to-value map, so the same fields in a different order are
		// equal.
		return Objects.equals(buildAdditionalFieldsMap(), issue.buildAdditionalFieldsMap());
	}

	/** Builds a map from field names to values. */
	protected Map<String, ?> buildAdditionalFieldsMap() {
		return CollectionUtils.zipAsMap(additionalFieldNames, additionalFieldValues);
	}

	@Override
	public int hashCode() {
		// Hashes the same map that equals uses, so field order does not affect the hash.
		return Objects.hash(id, subject, assignee, author, description, created, updated, url, buildAdditionalFieldsMap(),
				status, closed, parentId);
	}

}
