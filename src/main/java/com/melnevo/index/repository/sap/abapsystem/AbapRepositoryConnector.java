package com.melnevo.index.repository.sap.abapsystem;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBase;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/** Configures a connection to the ABAP objects of the SAP system of an SAP connection ({@link AbapSystemDescription}). */
public class AbapRepositoryConnector extends RepositoryConnectorBase {

	/** Name of the parameter holding the configuration ID of the SAP connection. */
	public static final String SAP_CONNECTION_PARAMETER = "sap-connection";

	/** The configuration ID of the SAP connection. */
	@StepParameter(SAP_CONNECTION_PARAMETER)
	private String configurationId;

	/** The server options, which hold the SAP connections. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection(IProfilingMonitor monitor, ICancelable cancelable)
			throws RepositoryException {
		try {
			AbapSystemDescription description = AbapSystemDescription.getInstanceFromOptionIndex(configurationId,
					serverOptionIndex);
			if (description == null) {
				throw new RepositoryException("No SAP connection configured with ID '" + configurationId + "'.");
			}
			return new AbapRepositoryConnection(getBaseParameters(), configurationId, description);
		} catch (StorageException e) {
			throw new RepositoryException("Cannot read the SAP connection '" + configurationId + "'.", e);
		}
	}
}
