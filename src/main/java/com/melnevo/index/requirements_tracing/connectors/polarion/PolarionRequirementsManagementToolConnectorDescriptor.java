package com.melnevo.index.requirements_tracing.connectors.polarion;

import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.index.PolarionCustomFieldIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemTypeIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.PolarionClient;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.CredentialsBasedConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Connector for work items of a Polarion project: the {@link PolarionWorkItemSynchronizer} imports them as spec items
 * through the {@link PolarionClient} (account URL and access token) and fills the global caches of the project's
 * schema (work item types, link roles, custom fields), from which the schema requests are answered.
 */
@ConnectorDescriptor
public class PolarionRequirementsManagementToolConnectorDescriptor extends CredentialsBasedConnectorDescriptorBase {

	/** Name of the option holding the ID of the Polarion project. */
	public static final String PROJECT_ID_OPTION = "Project ID";

	/** Name of the option identifying the connector within the project. */
	public static final String CONNECTOR_IDENTIFIER_OPTION = "Connector identifier";

	/** Seconds between two imports of the work items. */
	private static final String PERIOD_SECONDS = "300";

	/** Identifies the connector within the project. */
	@ConfigExposed(name = CONNECTOR_IDENTIFIER_OPTION, description = "Identifies the connector within the project.")
	protected String connectorIdentifier;

	/** The ID of the Polarion project. */
	@ConfigExposed(name = PROJECT_ID_OPTION, description = "The ID of the Polarion project.")
	protected String projectId;

	/** Comma-separated names of the link roles of the work items that are imported. */
	@ConfigExposed(name = "Included work item link roles", description = "Comma-separated names of the work item link roles to import (e.g. \"verifies, is verified by\"); parent links are always imported.")
	protected String includedWorkItemLinkRoles;

	/** Constructor. */
	public PolarionRequirementsManagementToolConnectorDescriptor() {
		super(ERequirementsManagementTool.POLARION, EConnectorType.REQUIREMENTS_MANAGEMENT_TOOL);
		autoExpose();
	}

	/** Returns the custom fields of the work items of the Polarion project. */
	public List<ExternalToolIssueCustomField> fetchCustomFields(PolarionCustomFieldIndex index)
			throws PolarionSessionException, PolarionServerException, InterruptedException, StorageException {
		return readCachedOrFetch(index, client -> client.getCustomFields(projectId));
	}

	/** Returns the link roles of the work items of the Polarion project. */
	public List<PolarionWorkItemLinkRole> fetchPolarionWorkItemLinkRoles(PolarionWorkItemLinkRoleIndex index)
			throws PolarionSessionException, PolarionServerException, InterruptedException, StorageException {
		return readCachedOrFetch(index, client -> client.getWorkItemLinkRoles(projectId));
	}

	/** Returns the work item types of the Polarion project. */
	public List<PolarionWorkItemType> fetchPolarionWorkItemTypes(PolarionWorkItemTypeIndex index)
			throws PolarionSessionException, PolarionServerException, InterruptedException, StorageException {
		return readCachedOrFetch(index, client -> client.getWorkItemTypes(projectId));
	}

	/**
	 * Returns the value cached for the Polarion project (by the last import or request); if none is, fetches it from
	 * the server and caches it.
	 */
	private <T> List<T> readCachedOrFetch(ValueIndexBase<ArrayList<T>> index, PolarionRequest<List<T>> request)
			throws PolarionSessionException, PolarionServerException, InterruptedException, StorageException {
		if (projectId == null || projectId.isBlank()) {
			throw new PolarionSessionException("No Polarion project ID given.");
		}
		ArrayList<T> cached = index.getValue(projectId);
		if (cached == null) {
			cached = new ArrayList<>(request.send(createClient()));
			index.setValue(projectId, cached);
		}
		return cached;
	}

	/** A request to the Polarion server. */
	@FunctionalInterface
	private interface PolarionRequest<T> {

		/** Sends the request through the client and returns its answer. */
		T send(PolarionClient client) throws PolarionSessionException, PolarionServerException, InterruptedException;
	}

	/** Returns a client of the Polarion server of the account (whose password is the access token). */
	private PolarionClient createClient() {
		return new PolarionClient(getExternalCredentials().uri, getExternalCredentials().password);
	}

	@Override
	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		try {
			new PolarionClient(url, password).checkProject(projectId);
		} catch (PolarionSessionException | PolarionServerException e) {
			throw new ConnectorValidationException(e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ConnectorValidationException("Interrupted while checking the Polarion project", e);
		}
	}

	@Override
	protected void storeConfigurationDataInternal(ProjectStorageSystem storageSystem) {
		// Nothing is stored.
	}

	@Override
	public String getConnectorIdentifier() {
		return connectorIdentifier;
	}

	@Override
	public String getConnectorIdentifierOptionName() {
		return CONNECTOR_IDENTIFIER_OPTION;
	}

	/** Creates the periodic import of the work items. */
	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createTrigger(new TriggerBuilder(PolarionWorkItemSynchronizer.class)
				.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS, PERIOD_SECONDS)
				.addBlockParameter(RepositoryCommitIssueMappingSynchronizer.CONNECTOR_ID_PARAMETER, connectorIdentifier)
				.addBlockParameter(PolarionWorkItemSynchronizer.ACCOUNT_PARAMETER, getAccountIdentifier())
				.addBlockParameter(PolarionWorkItemSynchronizer.PROJECT_ID_PARAMETER, projectId)
				.addBlockParameters(PolarionWorkItemSynchronizer.LINK_ROLE_PARAMETER,
						CollectionUtils.parseMultiValueStringToList(includedWorkItemLinkRoles, true)),
				connectorIdentifier);
	}
}
