/*
 * Plugs the Artifactory connector into the step that updates content; the connection and its
 * identifier both come from the connector parameter object, as in the change retriever.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** Content updater of an Artifactory repository. */
public class ArtifactoryContentUpdater extends RepositoryContentUpdaterBase {

	/** The repository connector. */
	@StepParameterObject
	private final ArtifactoryRepositoryConnector connector = new ArtifactoryRepositoryConnector();

	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		// The connection reads each revision's archive once and serves later file reads of that
		// revision from memory.
		return connector.createConnection(getProfilingMonitor(), this);
	}

	@Override
	protected String getConnectionIdentifier() {
		// Taken from the connector's base parameters.
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
