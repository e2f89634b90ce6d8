package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.index.repository.git.common.GitPlatformRepositoryConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

/**
 * Descriptor of the connector to a Git repository hosted on SCM-Manager: the account's URI is the server's URL, the
 * repository is read through its clone URL and its pull requests through the REST API.
 */
@ConnectorDescriptor
public class ScmManagerRepositoryConnectorDescriptor extends GitPlatformRepositoryConnectorDescriptorBase {

	/** Constructor. */
	public ScmManagerRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.SCM_MANAGER, "main", "OPEN", "/title", "/source", "/target", "/status");
		commitLinkTemplate = "{serverUrl}{repositoryName}/code/changeset/{revision}";
		commitInMergeRequestLinkTemplate = "{serverUrl}{repositoryName}/pull-requests/{mergeRequestId}";
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return ScmManagerChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getClonePath() {
		return "repo/" + repositoryName;
	}

	/** {@inheritDoc} */
	@Override
	protected String getApiUrl() {
		return getServerUrl() + "api/v2/";
	}

	/** {@inheritDoc} */
	@Override
	protected String getMergeRequestPath(long id) {
		return "pull-requests/" + repositoryName + "/" + id;
	}
}
