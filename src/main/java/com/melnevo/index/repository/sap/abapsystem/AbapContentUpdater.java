package com.melnevo.index.repository.sap.abapsystem;

import org.solmerio.engine.index.core.annotations.StepParameterObject;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryContentUpdaterBase;
import org.solmerio.engine.index.shared.RepositoryException;

/** {@link RepositoryContentUpdaterBase} for the ABAP objects of an SAP system. */
public class AbapContentUpdater extends RepositoryContentUpdaterBase {

	/** The connector whose parameters are provided by the step. */
	@StepParameterObject
	private final AbapRepositoryConnector connector = new AbapRepositoryConnector();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createRepositoryConnection() throws RepositoryException {
		return connector.createConnection(getProfilingMonitor(), this);
	}

	/** {@inheritDoc} */
	@Override
	protected String getConnectionIdentifier() {
		return connector.getBaseParameters().getConnectionIdentifier();
	}
}
