package com.melnevo.index.issues.jira;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.jira_connector.JiraIssueUpdateConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Connector of the issues of Jira projects: the {@link JiraIssueSynchronizer} imports them (and their later changes)
 * through the {@link JiraClient}, the commits are mapped to the issues their messages name, and, if configured, the
 * {@link JiraIssueUpdatePostAnalysisTrigger} pushes the data of the analysed issues back into Jira.
 */
@ConnectorDescriptor
public class JiraIssueTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/** Name of the option {@link #connectorIdentifier}. */
	public static final String CONNECTOR_IDENTIFIER_OPTION = "Issue Connector identifier";

	/** Seconds between two imports of the changed issues. */
	private static final String PERIOD_SECONDS = "300";

	/** Identifies the connector within the project; the IDs of its issues are prefixed with it. */
	@ConfigExposed(name = CONNECTOR_IDENTIFIER_OPTION, description = "Identifies the connector within the project.")
	protected String connectorIdentifier;

	/** The account holding the URL of the Jira server and the credentials of its user. */
	@ConfigExposed(name = "Account", description = "The account for this connector.")
	protected AccountCredentials accountIdentifier;

	/** The keys of the Jira projects whose issues are imported. */
	@ConfigExposed(name = "Project keys", description = "The keys of the Jira projects whose issues are imported, comma-separated.")
	protected List<String> projectKeys = new ArrayList<>();

	/** Regular expression of the issue IDs in commit messages; empty for the keys of the issues of the projects. */
	@ConfigExposed(name = "Issue ID pattern in commit messages", description = "Regular expression whose capturing groups are the IDs of the issues a commit message names; empty for the issue keys of the projects.")
	protected String issueIdPattern = "";

	/** Whether the finding badges of the issues leave out the findings resolved since (see {@link JiraConnectorUtils}). */
	@ConfigExposed(name = JiraConnectorUtils.OPTION_HIDE_RESOLVED_FINDINGS_IN_BADGES, description = "Whether the finding badges of the issues leave out the findings that were resolved since.")
	protected boolean hideResolvedFindingsInBadges = false;

	/** The data pushed into the Jira issues once their commits were analysed. */
	@ConfigExposed(name = "Issue update", description = "The data pushed into the Jira issues once their commits were analysed, as JSON, e.g. {\"findingsBadgeField\": \"customfield_10100\"}.")
	protected JiraIssueUpdateConfiguration issueUpdateConfiguration = new JiraIssueUpdateConfiguration();

	/** The credentials of the account, resolved in {@link #initInternal}. */
	private ExternalCredentials credentials;

	/** Constructor. */
	public JiraIssueTrackerConnectorDescriptor() {
		super(EIssueTracker.JIRA);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected void initInternal(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		String accountName = accountIdentifier.getAccountIdentifier();
		try {
			credentials = context.getExternalCredentialsProvider().getExternalCredentials(accountName);
		} catch (StorageException e) {
			throw new ProjectConfigurationException("Unable to load account: " + accountName, e);
		}
		if (credentials == null) {
			throw new ProjectConfigurationException("No such account: " + accountName);
		}
	}

	/** Returns a client of the Jira server of the account. */
	public JiraClient createClient() {
		return new JiraClient(credentials.uri, credentials.username, credentials.password);
	}

	/** Checks that the user of the account may access every configured Jira project. */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		if (projectKeys.isEmpty()) {
			throw new ConnectorValidationException("Please enter the keys of the Jira projects.");
		}
		try {
			Map<String, String> projects = createClient().getProjectNamesByKey(projectKeys);
			for (String key : projectKeys) {
				if (!projects.containsKey(key)) {
					throw new ConnectorValidationException(
							"The Jira project " + key + " does not exist or may not be accessed by the account's user.");
				}
			}
		} catch (BugTrackerException e) {
			throw new ConnectorValidationException(e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<ExternalToolIssueCustomField> fetchCustomFields() throws BugTrackerException {
		return createClient().getCustomFields();
	}

	/** @see #issueUpdateConfiguration */
	public JiraIssueUpdateConfiguration getIssueUpdateConfiguration() {
		return issueUpdateConfiguration;
	}

	/** {@inheritDoc} */
	@Override
	public String getConnectorIdentifier() {
		return connectorIdentifier;
	}

	/** {@inheritDoc} */
	@Override
	public String getConnectorIdentifierOptionName() {
		return CONNECTOR_IDENTIFIER_OPTION;
	}

	/**
	 * Creates the periodic issue import, the mapping of the commits to the issues and, if issue data is pushed, the
	 * issue update after the analysis of a commit.
	 */
	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createTrigger(new TriggerBuilder(JiraIssueSynchronizer.class)
				.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS, PERIOD_SECONDS)
				.addBlockParameter(RepositoryCommitIssueMappingSynchronizer.CONNECTOR_ID_PARAMETER, connectorIdentifier)
				.addBlockParameter(JiraIssueSynchronizer.ACCOUNT_PARAMETER, accountIdentifier.getAccountIdentifier())
				.addBlockParameters(JiraIssueSynchronizer.PROJECT_KEY_PARAMETER, projectKeys), connectorIdentifier);
		String pattern = issueIdPattern;
		if (StringUtils.isEmpty(pattern)) {
			pattern = "((?:" + String.join("|", projectKeys) + ")-\\d+)";
		}
		proxy.createTrigger(new TriggerBuilder(RepositoryCommitIssueMappingSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED)
				.addBlockParameter(RepositoryCommitIssueMappingSynchronizer.CONNECTOR_ID_PARAMETER, connectorIdentifier)
				.addBlockParameter(RepositoryCommitIssueMappingSynchronizer.ISSUE_IN_COMMIT_PATTERN_PARAMETER, pattern),
				connectorIdentifier);
		if (issueUpdateConfiguration.isEnabled()) {
			proxy.addPostRevisionAnalysisTrigger(EAnalysisState.LIVE_ANALYSIS, JiraIssueUpdatePostAnalysisTrigger.class);
			// a new branch, or a live branch with commits still pending, is in catch-up live analysis
			proxy.addPostRevisionAnalysisTrigger(EAnalysisState.CATCHUP_LIVE_ANALYSIS,
					JiraIssueUpdatePostAnalysisTrigger.class);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void storeConfigurationDataInternal(ProjectStorageSystem storageSystem) {
		// Nothing is stored.
	}

	/** {@inheritDoc} */
	@Override
	public void deleteConfigurationData(ProjectStorageSystem storageSystem, String projectName) {
		// Nothing was stored.
	}
}
