package com.melnevo.index.repository.git;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Content updater of Git repositories: reads the files of the analyzed commits from the repository's clone. */
public class GitContentUpdater extends RepositoryContentUpdaterBase {

	/** The repository connector. */
	@StepParameterObject
	private final GitRepositoryConnector connector = new GitRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor());
	}

	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
