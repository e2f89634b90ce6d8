package com.melnevo.index.repository.sap.abapsystem;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.SapSystemConnection;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;

/**
 * Connector descriptor for the ABAP code of an SAP system, read through the SAP connection
 * ({@link AbapSystemDescription}) the connector names.
 */
@ConnectorDescriptor
public class AbapRepositoryConnectorDescriptor extends RepositoryConnectorDescriptorBase {

	/** The name of the default branch, on which the SAP system's changes lie. */
	public static final String DEFAULT_BRANCH_NAME = "master";

	/** The prefix of the repository URL before the configuration ID of the SAP connection. */
	/* package */ static final String REPOSITORY_URL_PREFIX = "sap://";

	/** The SAP connection. */
	@ConfigExposed(name = "SAP connection", description = "The identifier of the SAP connection to read the ABAP code from.")
	protected SapSystemConnection sapConnection = new SapSystemConnection(null);

	/** Constructor. */
	public AbapRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.ABAP_GIT, DEFAULT_BRANCH_NAME);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return AbapChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return AbapContentUpdater.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected boolean validateRevision(String revision) {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryUrl() {
		return REPOSITORY_URL_PREFIX + sapConnection.getConnectionIdentifier();
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		checkNotEmpty(sapConnection.getConnectionIdentifier(), "SAP connection");
		trigger.addBlockParameter(AbapRepositoryConnector.SAP_CONNECTION_PARAMETER,
				sapConnection.getConnectionIdentifier());
		super.setCommonParameters(trigger);
	}
}
