package org.solmerio.engine.index.repository.filesystem.multiversion;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** {@link RepositoryChangeRetrieverBase} for a local file system with multiple versions of the complete source tree. */
public class MultiVersionFileSystemChangeRetriever extends RepositoryChangeRetrieverBase {

	/** The connector whose parameters are provided by the step. */
	@StepParameterObject
	private final MultiVersionFileSystemRepositoryConnector connector = new MultiVersionFileSystemRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// Unlike FileSystemChangeRetriever, this class sets no hidden-element flag before creating
		// the connection.
		return connector.createConnection(getProfilingMonitor(), this);
	}

	/** {@inheritDoc} */
	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
