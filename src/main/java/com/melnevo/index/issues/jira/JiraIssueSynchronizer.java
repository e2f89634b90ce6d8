package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.PeriodicAnalysisStepBase;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Imports the issues of Jira projects that changed since the last import of the connector into the issue indexes (and
 * the Jira global cache): their standard fields, their type, priority, labels and links, and their custom fields under
 * the names Jira gives them. A subtask's parent becomes the issue's parent.
 */
public class JiraIssueSynchronizer extends PeriodicAnalysisStepBase {

	/** Name of the parameter naming the account of the Jira server. */
	public static final String ACCOUNT_PARAMETER = "account-identifier";

	/** Name of the parameter listing the keys of the Jira projects. */
	public static final String PROJECT_KEY_PARAMETER = "project-key";

	/** Format of the times in Jira's answers, e.g. "2024-01-31T12:00:00.000+0000". */
	private static final DateTimeFormatter JIRA_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/** @see RepositoryCommitIssueMappingSynchronizer#CONNECTOR_ID_PARAMETER */
	@StepParameter(RepositoryCommitIssueMappingSynchronizer.CONNECTOR_ID_PARAMETER)
	private String connectorId;

	/** @see #ACCOUNT_PARAMETER */
	@StepParameter(ACCOUNT_PARAMETER)
	private String accountIdentifier;

	/** @see #PROJECT_KEY_PARAMETER */
	@StepParameter(PROJECT_KEY_PARAMETER)
	private final List<String> projectKeys = new ArrayList<>();

	/** The current state of the issues. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	/** The issues as the issue queries read them. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;

	/** The accounts. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCredentialsIndex externalCredentialsIndex;

	/** The issues fetched from the Jira servers. */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private JiraGlobalCacheIndex jiraGlobalCacheIndex;

	/** {@inheritDoc} */
	@Override
	protected CommitDescriptor executeAndReturnCommitResult() throws Exception {
		ExternalCredentials credentials = externalCredentialsIndex.getExternalCredentials(accountIdentifier);
		if (credentials == null) {
			throw new BugTrackerException("No such account: " + accountIdentifier);
		}
		JiraClient client = new JiraClient(credentials.uri, credentials.username, credentials.password);
		int configurationId = jiraGlobalCacheIndex.getOrCreateConfigurationId(client.getServerUrl(),
				credentials.username, credentials.password);
		List<ExternalToolIssueCustomField> customFields = client.getCustomFields();
		long lastChange = issueIndex.getLastChange(connectorId).orElse(0);
		List<MelnevoIssue> issues = new ArrayList<>();
		for (JsonNode jiraIssue : client.searchIssues(projectKeys, lastChange)) {
			MelnevoIssue issue = toIssue(jiraIssue, client.getServerUrl(), customFields);
			jiraGlobalCacheIndex.storeIssue(configurationId, issue.getId().getExternalId(), jiraIssue.toString());
			issueHistoryIndex.storeIssue(issue);
			issues.add(issue);
			lastChange = Math.max(lastChange, issue.getUpdated());
		}
		issueIndex.setIssues(issues);
		issueIndex.setLastChange(connectorId, lastChange);
		return null;
	}

	/** Converts an issue as Jira describes it. */
	private MelnevoIssue toIssue(JsonNode jiraIssue, String serverUrl, List<ExternalToolIssueCustomField> customFields) {
		String key = jiraIssue.path("key").asText();
		JsonNode fields = jiraIssue.path("fields");
		List<String> names = new ArrayList<>();
		List<String> values = new ArrayList<>();
		addField(names, values, "Type", toText(fields.path("issuetype")));
		addField(names, values, "Priority", toText(fields.path("priority")));
		addField(names, values, "Labels", toText(fields.path("labels")));
		List<String> links = new ArrayList<>();
		for (JsonNode link : fields.path("issuelinks")) {
			if (link.has("outwardIssue")) {
				links.add(link.path("type").path("outward").asText() + " " + link.path("outwardIssue").path("key").asText());
			} else {
				links.add(link.path("type").path("inward").asText() + " " + link.path("inwardIssue").path("key").asText());
			}
		}
		addField(names, values, "Links", String.join(MelnevoIssue.VALUE_SEPARATOR, links));
		for (ExternalToolIssueCustomField customField : customFields) {
			addField(names, values, customField.getName(), toText(fields.path(customField.getId())));
		}
		return new MelnevoIssue(new MelnevoIssueId(connectorId, key), toText(fields.path("summary")),
				toUser(fields.path("assignee")), toUser(fields.path("reporter")), toText(fields.path("description")),
				toTime(fields.path("created")), toTime(fields.path("updated")), toText(fields.path("status")),
				fields.hasNonNull("resolution"), serverUrl + "/browse/" + key, names, values,
				fields.path("parent").path("key").asText(null));
	}

	/** Adds the field if it has a value. */
	private static void addField(List<String> names, List<String> values, String name, String value) {
		if (!StringUtils.isEmpty(value)) {
			names.add(name);
			values.add(value);
		}
	}

	/**
	 * Returns the text of a field's value: the value itself, the name (or value or key) of an object, the texts of
	 * the elements of a list; <code>null</code> for none.
	 */
	private static String toText(JsonNode value) {
		if (value.isArray()) {
			List<String> texts = new ArrayList<>();
			value.forEach(element -> texts.add(toText(element)));
			return String.join(MelnevoIssue.VALUE_SEPARATOR, texts);
		}
		if (value.isObject()) {
			for (String name : new String[] { "name", "value", "key" }) {
				if (value.has(name)) {
					return value.path(name).asText();
				}
			}
			return value.toString();
		}
		return value.isValueNode() && !value.isNull() ? value.asText() : null;
	}

	/** Returns the user name of a user field, its display name if it has none. */
	private static String toUser(JsonNode user) {
		return user.has("name") ? user.path("name").asText() : toText(user.path("displayName"));
	}

	/** Returns the time of a time field in milliseconds, 0 for none. */
	private static long toTime(JsonNode time) {
		if (!time.isTextual()) {
			return 0;
		}
		return OffsetDateTime.parse(time.asText(), JIRA_TIME_FORMAT).toInstant().toEpochMilli();
	}
}
