/*
 * Reads repository changes from a file-system directory through a FileSystemRepositoryConnector,
 * whose annotated fields are filled as step parameters. Before each connection is created, the
 * connector receives the inherited hiddenElementConnector flag through init.
 */
package com.melnevo.index.repository.filesystem;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Change retriever based on the file system. */
public class FileSystemChangeRetriever extends RepositoryChangeRetrieverBase {

	/** The repository connector. */
	@StepParameterObject
	private final FileSystemRepositoryConnector connector = new FileSystemRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		connector.init(hiddenElementConnector);
		return connector.createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		// The identifier comes from the connector's base parameters, so it matches the connection
		// the connector builds.
		return connector.getBaseParameters().getConnectionIdentifier();
	}

}
