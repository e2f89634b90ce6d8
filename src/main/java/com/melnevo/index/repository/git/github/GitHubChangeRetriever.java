package com.melnevo.index.repository.git.github;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Change retriever of the projects whose repository is hosted on GitHub. The web hook of GitHub schedules the triggers
 * of the projects using this retriever.
 */
public class GitHubChangeRetriever extends RepositoryChangeRetrieverBase {

	/** The repository connector. */
	@StepParameterObject
	private final GitHubRepositoryConnector connector = new GitHubRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
