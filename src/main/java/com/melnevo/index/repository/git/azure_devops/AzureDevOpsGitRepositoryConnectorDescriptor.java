package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.index.repository.git.common.GitPlatformRepositoryConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

/**
 * Descriptor of the connector to a Git repository hosted on Azure DevOps: the account's URI is the server's URL, the
 * repository is read through its clone URL and its pull requests through the REST API.
 */
@ConnectorDescriptor
public class AzureDevOpsGitRepositoryConnectorDescriptor extends GitPlatformRepositoryConnectorDescriptorBase {

	/** Constructor. */
	public AzureDevOpsGitRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.AZURE_DEVOPS_GIT, "main", "active", "/title", "/sourceRefName", "/targetRefName", "/status");
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return AzureDevOpsGitChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getClonePath() {
		return getProject() + "/_git/" + getRepository();
	}

	/** {@inheritDoc} */
	@Override
	protected String getApiUrl() {
		return getServerUrl();
	}

	/** {@inheritDoc} */
	@Override
	protected String getMergeRequestPath(long id) {
		return getProject() + "/_apis/git/repositories/" + getRepository() + "/pullrequests/" + id + "?api-version=7.0";
	}

	/** Returns the repository's project (the part of the name before the slash). */
	private String getProject() {
		return repositoryName.substring(0, repositoryName.indexOf('/'));
	}

	/** Returns the repository within its project (the part of the name after the slash). */
	private String getRepository() {
		return repositoryName.substring(repositoryName.indexOf('/') + 1);
	}
}
