package com.melnevo.index.repository.git.github;

import com.melnevo.index.repository.git.common.GitPlatformMergeRequestUpdateTrigger;

import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

/**
 * Updates a merge request (pull request) of a repository hosted on GitHub, scheduled by the web hook of GitHub.
 * The pull request is read as JSON from the platform's REST API.
 */
public class GitHubMergeRequestUpdateTrigger extends GitPlatformMergeRequestUpdateTrigger {

	/** Constructor. */
	public GitHubMergeRequestUpdateTrigger() {
		super(ERepositoryConnector.GITHUB);
	}
}
