package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.repository.git.common.GitPlatformRepositoryConnectorDescriptorBase;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

/**
 * Descriptor of the connector to a Git repository hosted on GitLab: the account's URI is the server's URL, the
 * repository is read through its clone URL and its pull requests through the REST API.
 */
@ConnectorDescriptor
public class GitLabRepositoryConnectorDescriptor extends GitPlatformRepositoryConnectorDescriptorBase {

	/** Constructor. */
	public GitLabRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.GITLAB, "main", "opened", "/title", "/source_branch", "/target_branch", "/state");
		commitLinkTemplate = "{serverUrl}{repositoryName}/-/commit/{revision}";
		commitInMergeRequestLinkTemplate = "{serverUrl}{repositoryName}/-/merge_requests/{mergeRequestId}/diffs?commit_id={revision}";
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return GitLabChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getApiUrl() {
		return getServerUrl() + "api/v4/";
	}

	/** {@inheritDoc} */
	@Override
	protected String getMergeRequestPath(long id) {
		return "projects/" + URLEncoder.encode(repositoryName, StandardCharsets.UTF_8) + "/merge_requests/" + id;
	}
}
