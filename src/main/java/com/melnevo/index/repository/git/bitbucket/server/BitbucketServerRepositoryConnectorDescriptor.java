package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.git.common.GitPlatformRepositoryConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

/**
 * Descriptor of the connector to a Git repository hosted on Bitbucket Server: the account's URI is the server's URL, the
 * repository is read through its clone URL and its pull requests through the REST API.
 */
@ConnectorDescriptor
public class BitbucketServerRepositoryConnectorDescriptor extends GitPlatformRepositoryConnectorDescriptorBase {

	/** Constructor. */
	public BitbucketServerRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.BITBUCKET_SERVER, "master", "OPEN", "/title", "/fromRef/displayId", "/toRef/displayId", "/state");
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return BitbucketServerChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getClonePath() {
		return "scm/" + repositoryName.toLowerCase() + ".git";
	}

	/** {@inheritDoc} */
	@Override
	protected String getApiUrl() {
		return getServerUrl() + "rest/api/1.0/";
	}

	/** {@inheritDoc} */
	@Override
	protected String getMergeRequestPath(long id) {
		return "projects/" + getProjectKey() + "/repos/" + getSlug() + "/pull-requests/" + id;
	}

	/** Returns the key of the repository's project (the part of the name before the slash). */
	private String getProjectKey() {
		return repositoryName.substring(0, repositoryName.indexOf('/'));
	}

	/** Returns the slug of the repository (the part of the name after the slash). */
	private String getSlug() {
		return repositoryName.substring(repositoryName.indexOf('/') + 1);
	}

	/** The web hooks name the repository by its project key and slug, in lower case. */
	@Override
	public String getPlatformRepositoryName() {
		return (getProjectKey() + "/repos/" + getSlug()).toLowerCase();
	}
}
