package com.melnevo.index.issues.commit_message;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;

import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;

/**
 * Connector of the issues that the commit messages of the project's repositories name: it needs no issue tracker, the
 * IDs matched by its pattern become the issues (see {@link CommitMessageIssueSynchronizer}).
 */
@ConnectorDescriptor
public class CommitMessageIssueConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/** Name of the option {@link #connectorIdentifier}. */
	public static final String CONNECTOR_IDENTIFIER_OPTION = "Issue Connector identifier";

	/** Identifies the connector within the project; the IDs of its issues are prefixed with it. */
	@ConfigExposed(name = CONNECTOR_IDENTIFIER_OPTION, description = "Identifies the connector within the project.")
	protected String connectorIdentifier;

	/** Regular expression of the issue IDs in commit messages. */
	@ConfigExposed(name = "Issue ID pattern in commit messages", description = "Regular expression whose capturing groups are the IDs of the issues a commit message names, e.g. #(\\d+).")
	protected String issueIdPattern;

	/** Constructor. */
	public CommitMessageIssueConnectorDescriptor() {
		super(EIssueTracker.COMMIT_MESSAGE);
		autoExpose();
	}

	/** Commit messages carry no custom fields. */
	@Override
	public List<ExternalToolIssueCustomField> fetchCustomFields() {
		return List.of();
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

	/** {@inheritDoc} */
	@Override
	protected void initInternal(ConfigurationInitializationContext context) {
		// Nothing to prepare.
	}

	/** {@inheritDoc} */
	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createTrigger(new TriggerBuilder(CommitMessageIssueSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
				.addBlockParameter(RepositoryCommitIssueMappingSynchronizer.CONNECTOR_ID_PARAMETER, connectorIdentifier)
				.addBlockParameter(RepositoryCommitIssueMappingSynchronizer.ISSUE_IN_COMMIT_PATTERN_PARAMETER,
						issueIdPattern), connectorIdentifier);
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
