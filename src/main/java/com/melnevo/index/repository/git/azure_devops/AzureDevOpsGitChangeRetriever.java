package com.melnevo.index.repository.git.azure_devops;

import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;

/**
 * Change retriever of the projects whose repository is hosted on Azure DevOps. The web hook of Azure DevOps schedules the triggers
 * of the projects using this retriever. The connection to the repository is left to the connector.
 */
public abstract class AzureDevOpsGitChangeRetriever extends RepositoryChangeRetrieverBase {
	// the class identifies the projects of the platform
}
