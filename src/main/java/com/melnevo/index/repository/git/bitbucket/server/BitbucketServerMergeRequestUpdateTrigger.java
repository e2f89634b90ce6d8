package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.index.repository.git.common.GitPlatformMergeRequestUpdateTrigger;

import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

/**
 * Updates a merge request (pull request) of a repository hosted on Bitbucket Server, scheduled by the web hook of Bitbucket Server.
 * The pull request is read as JSON from the platform's REST API.
 */
public class BitbucketServerMergeRequestUpdateTrigger extends GitPlatformMergeRequestUpdateTrigger {

	/** Constructor. */
	public BitbucketServerMergeRequestUpdateTrigger() {
		super(ERepositoryConnector.BITBUCKET_SERVER);
	}
}
