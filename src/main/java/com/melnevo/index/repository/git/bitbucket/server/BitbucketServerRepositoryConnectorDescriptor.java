package com.melnevo.index.repository.git.bitbucket.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.melnevo.index.repository.git.common.GitPlatformClient;
import com.melnevo.index.repository.git.common.GitPlatformRepositoryConnectorDescriptorBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.model.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.service.shared.client.ServiceCallException;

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
		return getPullRequestsPath() + "/" + id;
	}

	/** Returns the path of the repository's pull requests below the API URL. */
	private String getPullRequestsPath() {
		return "projects/" + getProjectKey() + "/repos/" + getSlug() + "/pull-requests";
	}

	/**
	 * Returns the numbers of the open pull requests from the branch (its full ref, e.g. refs/heads/feature), read
	 * page by page from the repository's open pull requests.
	 */
	public List<Long> getOpenPullRequestsFrom(GitPlatformClient client, String ref) throws ServiceCallException {
		List<Long> ids = new ArrayList<>();
		int start = 0;
		while (start >= 0) {
			JsonNode page = client.get(getPullRequestsPath() + "?state=OPEN&start=" + start)
					.orElse(MissingNode.getInstance());
			for (JsonNode pullRequest : page.path("values")) {
				if (ref.equals(pullRequest.at("/fromRef/id").asText())) {
					ids.add(pullRequest.path("id").asLong());
				}
			}
			start = page.path("isLastPage").asBoolean(true) ? -1 : page.path("nextPageStart").asInt();
		}
		return ids;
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
