package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.index.repository.git.common.GitPlatformMergeRequestUpdateTrigger;

import org.solmerio.engine.index.configuration.model.ERepositoryConnector;

/**
 * Updates a merge request (pull request) of a repository hosted on Azure DevOps, scheduled by the web hook of Azure DevOps.
 * The pull request is read as JSON from the platform's REST API.
 */
public class AzureDevOpsGitMergeRequestUpdateTrigger extends GitPlatformMergeRequestUpdateTrigger {

	/** Constructor. */
	public AzureDevOpsGitMergeRequestUpdateTrigger() {
		super(ERepositoryConnector.AZURE_DEVOPS_GIT);
	}
}
