package com.melnevo.index.repository.git.gitlab;

import com.melnevo.index.repository.git.common.GitPlatformMergeRequestUpdateTrigger;

import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

/**
 * Updates a merge request (pull request) of a repository hosted on GitLab, scheduled by the web hook of GitLab.
 * The pull request is read as JSON from the platform's REST API.
 */
public class GitLabMergeRequestUpdateTrigger extends GitPlatformMergeRequestUpdateTrigger {

	/** Constructor. */
	public GitLabMergeRequestUpdateTrigger() {
		super(ERepositoryConnector.GITLAB);
	}
}
