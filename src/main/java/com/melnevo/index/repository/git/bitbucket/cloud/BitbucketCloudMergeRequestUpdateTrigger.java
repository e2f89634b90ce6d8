package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.index.repository.git.common.GitPlatformMergeRequestUpdateTrigger;

import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

/**
 * Updates a merge request (pull request) of a repository hosted on Bitbucket Cloud, scheduled by the web hook of Bitbucket Cloud.
 * The pull request is read as JSON from the platform's REST API.
 */
public class BitbucketCloudMergeRequestUpdateTrigger extends GitPlatformMergeRequestUpdateTrigger {

	/** Constructor. */
	public BitbucketCloudMergeRequestUpdateTrigger() {
		super(ERepositoryConnector.BITBUCKET);
	}
}
