package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Descriptor of the connector to a Gerrit project: the account's URI is the Gerrit server, the project is read
 * through its clone URL with its changes' patch sets as branches (named by their refs), and the analysis results
 * of a patch set are voted on in Gerrit ({@link GerritAnalysisResultUploadTrigger}).
 */
@ConnectorDescriptor
public class GerritRepositoryConnectorDescriptor extends GitRepositoryConnectorDescriptor {

	/** The Gerrit project. */
	@ConfigExposed(name = "Project Name", description = "The name of the Gerrit project.")
	protected String projectName;

	/** How the connector authenticates at Gerrit. */
	@ConfigExposed(name = GerritAnalysisResultUploadTrigger.AUTHENTICATION_MODE_OPTION, description = "BASIC (user name and HTTP password) or ANONYMOUS.")
	protected String authenticationMode = GerritRestClient.EAuthenticationMode.BASIC.name();

	/** Whether findings are voted with. */
	@ConfigExposed(name = CommitVotingTriggerBase.FINDINGS_INTEGRATION_OPTION, description = "Whether the findings of a patch set are voted with.")
	protected boolean findingsIntegration = false;

	/** Whether test gaps are voted with. */
	@ConfigExposed(name = CommitVotingTriggerBase.TEST_GAP_INTEGRATION_OPTION, description = "Whether the test gaps of a patch set are voted with.")
	protected boolean testGapIntegration = false;

	/** Whether commit alerts are voted with. */
	@ConfigExposed(name = CommitVotingTriggerBase.COMMIT_ALERTS_INTEGRATION_OPTION, description = "Whether the commit alerts of a patch set are voted with.")
	protected boolean commitAlertsIntegration = false;

	/** Constructor. */
	public GerritRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GERRIT, "master");
		autoExpose();
	}

	/** The patch sets of the changes are analyzed as branches. */
	@Override
	public boolean isWithChangeRefs() {
		return true;
	}

	/** Returns the clone URL of the project: authenticated clones are served below "a/". */
	@Override
	public String getRepositoryUrl() {
		if (credentials == null) {
			return null;
		}
		String prefix = GerritRestClient.EAuthenticationMode.ANONYMOUS.name().equalsIgnoreCase(authenticationMode) ? ""
				: "a/";
		return StringUtils.ensureEndsWith(credentials.uri, "/") + prefix + projectName;
	}

	/**
	 * Creates the connector's triggers and, if the connector votes, the vote on each analysed patch set. A patch set is a
	 * branch of its own, which starts in catch-up live analysis while the project is live.
	 */
	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.configureProjectInternal(proxy);
		if (findingsIntegration || testGapIntegration || commitAlertsIntegration) {
			proxy.addPostRevisionAnalysisTrigger(EAnalysisState.LIVE_ANALYSIS, GerritAnalysisResultUploadTrigger.class);
			proxy.addPostRevisionAnalysisTrigger(EAnalysisState.CATCHUP_LIVE_ANALYSIS,
					GerritAnalysisResultUploadTrigger.class);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		if (StringUtils.isEmpty(projectName)) {
			throw new ConnectorValidationException("Please enter the Gerrit project's name.");
		}
		super.validate();
	}
}
