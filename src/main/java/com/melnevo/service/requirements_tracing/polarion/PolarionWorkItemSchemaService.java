/*
 * Exposes two REST endpoints that read the schema of a Polarion project, namely its work item link
 * roles and its work item types, from a connector configuration sent in the request body. Each
 * endpoint first builds and checks the connector through loadConnector, opens the matching global
 * index, and asks the Polarion connector descriptor to fetch the data using that index. The
 * failures listed in the catch blocks are logged and returned inside the result object as an error
 * message instead of data, so clients must check the result for an error. The accountName path
 * value is read only by the permission annotation.
 */
package com.melnevo.service.requirements_tracing.polarion;

import com.melnevo.index.requirements_tracing.connectors.polarion.PolarionRequirementsManagementToolConnectorDescriptor;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemLinkRoleIndex;
import com.melnevo.index.requirements_tracing.index.PolarionWorkItemTypeIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemType;
import com.melnevo.service.requirements_tracing.polarion.result.PolarionWorkItemLinkRolesResult;
import com.melnevo.service.requirements_tracing.polarion.result.PolarionWorkItemTypeResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;

/** Handler for fetching information from Polarion projects. */
@Path("api/spec-items/polarion/{accountName}/work-items")
public class PolarionWorkItemSchemaService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * PUT is used because the connector configuration travels in the request body, and callers
	 * need VIEW permission on the external tool account named in the path.
	 */
	@PUT
	@Path("link-roles")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.VIEW, entityPathParameter = "accountName")
	@Operation(summary = "Get link roles", description = "Returns the link roles for a Polarion project.", tags = {
			"Specification Items", "Connectors" })
	public PolarionWorkItemLinkRolesResult getPolarionWorkItemLinkRoles(
			@RequestBody ConnectorConfiguration connectorConfiguration) {
		try {
			ConnectorDescriptorBase connector = loadConnector(connectorConfiguration);
			PolarionWorkItemLinkRoleIndex index = openGlobalIndex(PolarionWorkItemLinkRoleIndex.class);
			// The cast depends on loadConnector having rejected connectors whose name is not
			// Polarion's.
			List<PolarionWorkItemLinkRole> workItemLinkRoles = ((PolarionRequirementsManagementToolConnectorDescriptor) connector)
					.fetchPolarionWorkItemLinkRoles(index);
			// Link roles with the id parent are removed, so clients never see the parent relation
			// as a selectable role.
			return new PolarionWorkItemLinkRolesResult(workItemLinkRoles.stream()
					.filter(linkRole -> !linkRole.getId().equals("parent")).collect(Collectors.toList()));
		} catch (StorageException | ProjectConfigurationException | PolarionServerException | PolarionSessionException
				| InterruptedException e) {
			String errorMessage = "Error while fetching link roles from Polarion";
			LOGGER.error(errorMessage, e);
			// The error result carries the fixed message plus the exception text, placed after a
			// colon and a line break.
			return new PolarionWorkItemLinkRolesResult(errorMessage + ":\n" + e.getMessage());
		}
	}

	@PUT
	@Path("types")
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = EBasicPermission.VIEW, entityPathParameter = "accountName")
	@Operation(summary = "Get work item types", description = "Returns the work item types for a Polarion project.", tags = {
			"Specification Items", "Connectors" })
	public PolarionWorkItemTypeResult getPolarionWorkItemTypes(
			@RequestBody ConnectorConfiguration connectorConfiguration) {
		try {
			ConnectorDescriptorBase connector = loadConnector(connectorConfiguration);
			PolarionWorkItemTypeIndex index = openGlobalIndex(PolarionWorkItemTypeIndex.class);
			// Unlike the link roles, the types are returned unfiltered.
			List<PolarionWorkItemType> workItemTypes = ((PolarionRequirementsManagementToolConnectorDescriptor) connector)
					.fetchPolarionWorkItemTypes(index);
			return new PolarionWorkItemTypeResult(workItemTypes);
		} catch (StorageException | ProjectConfigurationException | PolarionServerException | PolarionSessionException
				| InterruptedException e) {
			String errorMessage = "Error while fetching work item types from Polarion";
			LOGGER.error(errorMessage, e);
			return new PolarionWorkItemTypeResult(errorMessage + ":\n" + e.getMessage());
		}
	}

	/**
	 * Builds the connector with an initialization context over the index layer and the global
	 * external credentials index, which the cast treats as the credentials provider.
	 */
	private ConnectorDescriptorBase loadConnector(ConnectorConfiguration connectorConfiguration)
			throws StorageException, ProjectConfigurationException {
		GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();
		ConnectorDescriptorBase connector = ConnectorUtils.loadConnector(connectorConfiguration,
				new ConfigurationInitializationContext(getIndexLayer(),
						(IExternalCredentialsProvider) globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class)),
				null);

		// Comparing the descriptor name with Polarion's readable name turns a non-Polarion
		// configuration into a ProjectConfigurationException, which the endpoints report as an
		// error result instead of a failing cast.
		if (!connector.getName().equals(ERequirementsManagementTool.POLARION.getReadableName())) {
			throw new ProjectConfigurationException(
					"Service called with invalid connector descriptor: " + connector.getName());
		}
		return connector;
	}
}
