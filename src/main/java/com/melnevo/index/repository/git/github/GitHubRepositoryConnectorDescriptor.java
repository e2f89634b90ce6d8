package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GitHubRequestClient;
import com.melnevo.index.repository.git.common.GitPlatformRepositoryConnectorDescriptorBase;

import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.GitHubRepositoryConnectorUrl;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Descriptor of the connector to a Git repository hosted on GitHub (owner/name on the GitHub server of the option
 * "GitHub Server URL"): read through its clone URL, with the account's credentials or else the token of the GitHub
 * App installed for the owner, and its pull requests through the REST API.
 */
@ConnectorDescriptor
public class GitHubRepositoryConnectorDescriptor extends GitPlatformRepositoryConnectorDescriptorBase {

	/** The GitHub server. */
	@ConfigExposed(name = ConnectorUtils.GITHUB_URL_INSTANCE_OPTION_NAME, description = "The URL of the GitHub server.")
	protected GitHubRepositoryConnectorUrl serverUrl = new GitHubRepositoryConnectorUrl("https://github.com/");

	/** Whether the findings of pull requests are voted on. */
	@ConfigExposed(name = "Enable Voting for Findings", description = "Whether the findings of pull requests are voted on.")
	protected boolean votingEnabled = false;

	/** Whether the findings of pull requests are commented on their lines. */
	@ConfigExposed(name = "Enable Detailed Line Comments for Findings", description = "Whether the findings of pull requests are commented on their lines.")
	protected boolean lineCommentsEnabled = false;

	/** Constructor. */
	public GitHubRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GITHUB, "main", "open", "/title", "/head/ref", "/base/ref", "/state");
		commitLinkTemplate = "{serverUrl}{repositoryName}/commit/{revision}";
		commitInMergeRequestLinkTemplate = "{serverUrl}{repositoryName}/pull/{mergeRequestId}/commits/{revision}";
		autoExpose();
	}

	/** The server of the option "GitHub Server URL". */
	@Override
	public String getServerUrl() {
		return StringUtils.ensureEndsWith(serverUrl.url(), "/");
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return GitHubChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getApiUrl() {
		return GitHubRequestClient.getApiUrl(getServerUrl());
	}

	/** {@inheritDoc} */
	@Override
	protected String getMergeRequestPath(long id) {
		return "repos/" + repositoryName + "/pulls/" + id;
	}
}
