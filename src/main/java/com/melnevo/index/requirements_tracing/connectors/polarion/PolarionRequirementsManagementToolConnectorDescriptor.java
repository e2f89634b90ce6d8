package com.melnevo.index.requirements_tracing.connectors.polarion;

import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.requirements_tracing.index.PolarionCustomFieldIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemTypeIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;

import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.CredentialsBasedConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Connector for work items of a Polarion project.
 * <p>
 * Stand-in: the Polarion server and its client are not part of this program. The connector answers the schema
 * requests (work item types, link roles, custom fields) from the global caches of the Polarion project, which hold
 * what was stored for its "Project ID"; for a project with nothing cached it reports the server as unreachable, and
 * it imports no work items.
 */
@ConnectorDescriptor
public class PolarionRequirementsManagementToolConnectorDescriptor extends CredentialsBasedConnectorDescriptorBase {

	/** Name of the option holding the ID of the Polarion project. */
	public static final String PROJECT_ID_OPTION = "Project ID";

	/** Name of the option identifying the connector within the project. */
	public static final String CONNECTOR_IDENTIFIER_OPTION = "Connector identifier";

	/** Identifies the connector within the project. */
	@ConfigExposed(name = CONNECTOR_IDENTIFIER_OPTION, description = "Identifies the connector within the project.")
	protected String connectorIdentifier;

	/** The ID of the Polarion project. */
	@ConfigExposed(name = PROJECT_ID_OPTION, description = "The ID of the Polarion project.")
	protected String projectId;

	/** Comma-separated link roles of the work items that are imported. */
	@ConfigExposed(name = "Included work item link roles", description = "Comma-separated IDs of the work item link roles to import.")
	protected String includedWorkItemLinkRoles;

	/** Constructor. */
	public PolarionRequirementsManagementToolConnectorDescriptor() {
		super(ERequirementsManagementTool.POLARION, EConnectorType.REQUIREMENTS_MANAGEMENT_TOOL);
		autoExpose();
	}

	/** Returns the custom fields of the work items of the Polarion project. */
	public List<ExternalToolIssueCustomField> fetchCustomFields(PolarionCustomFieldIndex index)
			throws PolarionSessionException, PolarionServerException, InterruptedException, StorageException {
		return readCached(index);
	}

	/** Returns the link roles of the work items of the Polarion project. */
	public List<PolarionWorkItemLinkRole> fetchPolarionWorkItemLinkRoles(PolarionWorkItemLinkRoleIndex index)
			throws PolarionSessionException, PolarionServerException, InterruptedException, StorageException {
		return readCached(index);
	}

	/** Returns the work item types of the Polarion project. */
	public List<PolarionWorkItemType> fetchPolarionWorkItemTypes(PolarionWorkItemTypeIndex index)
			throws PolarionSessionException, PolarionServerException, InterruptedException, StorageException {
		return readCached(index);
	}

	/** Returns the value cached for the Polarion project, as no server can be asked. */
	private <T extends List<?>> T readCached(ValueIndexBase<T> index)
			throws PolarionSessionException, PolarionServerException, StorageException {
		if (projectId == null || projectId.isBlank()) {
			throw new PolarionSessionException("No Polarion project ID given.");
		}
		T cached = index.getValue(projectId);
		if (cached == null) {
			throw new PolarionServerException("Polarion server not reachable for project " + projectId);
		}
		return cached;
	}

	@Override
	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		throw new ConnectorValidationException("No Polarion server connection is available: " + url);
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

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// No work items are imported without a Polarion server.
	}
}
