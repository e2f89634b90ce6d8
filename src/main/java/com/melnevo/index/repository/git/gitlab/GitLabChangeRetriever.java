package com.melnevo.index.repository.git.gitlab;

import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;

/**
 * Change retriever of the projects whose repository is hosted on GitLab. The web hook of GitLab schedules the triggers
 * of the projects using this retriever. The connection to the repository is left to the connector.
 */
public abstract class GitLabChangeRetriever extends RepositoryChangeRetrieverBase {
	// the class identifies the projects of the platform
}
