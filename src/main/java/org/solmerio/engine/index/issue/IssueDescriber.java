package org.solmerio.engine.index.issue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;

/**
 * Describes {@link MelnevoIssue}s for queries: the key is the internal ID; the fields are the issue's own fields, and
 * any other field name is looked up among the issue's additional (custom) fields.
 */
public class IssueDescriber<T extends MelnevoIssue> implements IKeyedObjectDescriber<T> {

	/** The field holding the external ID. */
	public static final String ID = "id";

	/** The field holding the subject. */
	public static final String SUBJECT = "subject";

	/** The field holding the assignee. */
	public static final String ASSIGNEE = "assignee";

	/** The field holding the author. */
	public static final String AUTHOR = "author";

	/** The field holding the description. */
	public static final String DESCRIPTION = "description";

	/** The field holding the creation time. */
	public static final String CREATED = "created";

	/** The field holding the time of the last update. */
	public static final String UPDATED = "updated";

	/** The field holding the status. */
	public static final String STATUS = "status";

	/** The field holding whether the issue is closed. */
	public static final String CLOSED = "closed";

	/** The field holding the URL. */
	public static final String URL = "url";

	/** The field holding the external ID of the parent. */
	public static final String PARENT = "parent";

	/** The field holding the ID of the connector. */
	public static final String CONNECTOR = "connector";

	/** {@inheritDoc} */
	@Override
	public String getKey(T issue) {
		return issue.getId().getInternalId();
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getFieldNames() {
		return new LinkedHashSet<>(List.of(ID, SUBJECT, ASSIGNEE, AUTHOR, DESCRIPTION, CREATED, UPDATED, STATUS,
				CLOSED, URL, PARENT, CONNECTOR));
	}

	/** {@inheritDoc} */
	@Override
	public Object getFieldValue(T issue, String fieldName) {
		return switch (fieldName) {
		case ID -> issue.getId().getExternalId();
		case SUBJECT -> issue.getSubject();
		case ASSIGNEE -> issue.getAssignee();
		case AUTHOR -> issue.getAuthor();
		case DESCRIPTION -> issue.getDescription();
		case CREATED -> issue.getCreated();
		case UPDATED -> issue.getUpdated();
		case STATUS -> issue.getStatus();
		case CLOSED -> issue.isClosed();
		case URL -> issue.getUrl();
		case PARENT -> issue.getParentId().map(MelnevoIssue.MelnevoIssueId::getExternalId).orElse(null);
		case CONNECTOR -> issue.getId().getConnectorId();
		default -> issue.getAdditionalFieldValue(fieldName);
		};
	}
}
