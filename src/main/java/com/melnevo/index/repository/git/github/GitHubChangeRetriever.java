package com.melnevo.index.repository.git.github;

import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;

/**
 * Change retriever of the projects whose repository is hosted on GitHub. The web hook of GitHub schedules the triggers
 * of the projects using this retriever. The connection to the repository is left to the connector.
 */
public abstract class GitHubChangeRetriever extends RepositoryChangeRetrieverBase {
	// the class identifies the projects of the platform
}
