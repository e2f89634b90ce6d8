package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.git.common.GitPlatformMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.common.GitPlatformRepositoryConnectorDescriptorBase;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;

/**
 * Updates a merge request (pull request) of a repository hosted on Bitbucket Server, scheduled by the web hook of Bitbucket Server.
 * The pull request is read as JSON from the platform's REST API. A push schedules the update of all open pull requests
 * from the pushed branch: the id {@link Long#MIN_VALUE} with the branch's ref as extra parameter.
 */
public class BitbucketServerMergeRequestUpdateTrigger extends GitPlatformMergeRequestUpdateTrigger {

	/** Constructor. */
	public BitbucketServerMergeRequestUpdateTrigger() {
		super(ERepositoryConnector.BITBUCKET_SERVER);
	}

	/** {@inheritDoc} For a push, the open pull requests from the pushed branch. */
	@Override
	protected List<MergeRequestIdentifier> listMergeRequests(GitPlatformRepositoryConnectorDescriptorBase connector,
			MergeRequestIdentifier identifier, @Nullable String ref) throws Exception {
		if (identifier.id != Long.MIN_VALUE) {
			return super.listMergeRequests(connector, identifier, ref);
		}
		return ((BitbucketServerRepositoryConnectorDescriptor) connector)
				.getOpenPullRequestsFrom(connector.createClient(), ref).stream()
				.map(id -> new MergeRequestIdentifier(identifier.repositoryName, id)).toList();
	}
}
