package org.solmerio.engine.index.repository.filesystem;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;

/** {@link RepositoryContentUpdaterBase} for a local file system. */
public class FileSystemContentUpdater extends RepositoryContentUpdaterBase {

	/** The connector whose parameters are provided by the step. */
	@StepParameterObject
	private final FileSystemRepositoryConnector connector = new FileSystemRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() {
		// createConnection copies the hidden-element flag into the connection, so the flag has to
		// be set on the connector before the connection is built.
		connector.init(hiddenElementConnector);
		return connector.createConnection();
	}
}
