package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.index.repository.git.common.GitPlatformRepositoryConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

/**
 * Descriptor of the connector to a Git repository hosted on Bitbucket Cloud: the account's URI is the server's URL, the
 * repository is read through its clone URL and its pull requests through the REST API.
 */
@ConnectorDescriptor
public class BitbucketCloudRepositoryConnectorDescriptor extends GitPlatformRepositoryConnectorDescriptorBase {

	/** Constructor. */
	public BitbucketCloudRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.BITBUCKET, "master", "OPEN", "/title", "/source/branch/name", "/destination/branch/name", "/state");
		commitLinkTemplate = "{serverUrl}{repositoryName}/commits/{revision}";
		commitInMergeRequestLinkTemplate = "{serverUrl}{repositoryName}/pull-requests/{mergeRequestId}/commits/{revision}";
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return BitbucketCloudChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getClonePath() {
		return repositoryName + ".git";
	}

	/** {@inheritDoc} */
	@Override
	protected String getApiUrl() {
		return getServerUrl().equals("https://bitbucket.org/") ? "https://api.bitbucket.org/2.0/" : getServerUrl() + "2.0/";
	}

	/** {@inheritDoc} */
	@Override
	protected String getMergeRequestPath(long id) {
		return "repositories/" + repositoryName + "/pullrequests/" + id;
	}
}
