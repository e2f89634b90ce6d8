package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.index.repository.git.GitChangeRetriever;

/**
 * Change retriever of the projects whose repository is hosted on Azure DevOps. The web hook of Azure DevOps schedules the
 * triggers of the projects using this retriever.
 */
public class AzureDevOpsGitChangeRetriever extends GitChangeRetriever {
	// the class identifies the projects of the platform
}
