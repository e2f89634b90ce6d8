/*
 * Serves a PUT endpoint that loads a connector from a submitted configuration and returns the
 * custom field definitions it exposes. Only issue-tracker connectors or the Polarion requirements
 * tool are accepted; anything else gets an error result naming the connector. Jira fetches the
 * fields directly from the tracker, while Polarion reads them with help of a global custom field
 * index. Storage, configuration, Polarion session or server, bug tracker and interruption failures
 * are all turned into an error result carrying the exception message rather than being thrown.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.model.ExternalToolIssueCustomField;
import com.melnevo.index.issues.model.ExternalToolIssueCustomFieldResult;
import com.melnevo.index.requirements_tracing.connectors.polarion.PolarionRequirementsManagementToolConnectorDescriptor;
import com.melnevo.index.requirements_tracing.index.PolarionCustomFieldIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionSessionException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERequirementsManagementTool;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.EComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;

@Path("api/connectors/custom-fields")
public class ExternalToolIssueCustomFieldService extends ApiBase {

	/**
	 * Returns the issue custom fields, if found. The issue tracker/requirements management tool has to be supported for
	 * this operation.
	 *
	 * @param connectorConfiguration
	 *            configuration identifying the connector
	 */
	@PUT
	@Operation(summary = "Get custom fields definitions", description = "Returns the list of all available custom fields from the given connector", tags = {
			"Connectors" })
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	public ExternalToolIssueCustomFieldResult getTrackerCustomFields(
			@RequestBody(required = true) ConnectorConfiguration connectorConfiguration) {

		// Starts empty, so an accepted issue tracker other than Jira returns a successful result
		// with no fields.
		List<ExternalToolIssueCustomField> issueCustomFields = new ArrayList<>();
		try {
			ConnectorDescriptorBase connector = getConnectorDescriptorBase(connectorConfiguration);
			// A connector is rejected only when it is neither of type issue tracker nor named like
			// the Polarion tool.
			if (connector.getConnectorType() != EConnectorType.ISSUE_TRACKER
					&& !connector.getName().equals(ERequirementsManagementTool.POLARION.getReadableName())) {
				return new ExternalToolIssueCustomFieldResult(
						"Service called with invalid connector descriptor: " + connector.getName());
			}

			if (connector.getName().equals(EIssueTracker.JIRA.getReadableName())) {
				// Jira is recognised by its readable name rather than by the connector's type.
				issueCustomFields = ((BugTrackerConnectorDescriptorBase) (Object) connector).fetchCustomFields();
			}

			String connectorName = connector.getName();
			// Polarion needs the global custom field index, which is opened here and passed to the
			// connector.
			if (connectorName.equals(ERequirementsManagementTool.POLARION.getReadableName())) {
				PolarionCustomFieldIndex index = openGlobalIndex(PolarionCustomFieldIndex.class);
				issueCustomFields = ((PolarionRequirementsManagementToolConnectorDescriptor) (Object) connector)
						.fetchCustomFields(index);
			}
		} catch (StorageException | ProjectConfigurationException | PolarionSessionException
				| PolarionServerException | BugTrackerException | InterruptedException e) {
			// The exception is turned into a result instead of rethrown, so the thread's interrupt
			// flag is set again to keep the interruption visible to code further up.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			return new ExternalToolIssueCustomFieldResult(
					"Error while fetching custom fields from the given connector: " + e.getMessage());
		}

		return new ExternalToolIssueCustomFieldResult(issueCustomFields);
	}

	/**
	 * Loads the connector with a context built from the index layer and the global external
	 * credentials index, which supplies the credentials the connector needs.
	 */
	private ConnectorDescriptorBase getConnectorDescriptorBase(ConnectorConfiguration connectorConfiguration)
			throws StorageException, ProjectConfigurationException {
		GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();
		return ConnectorUtils.loadConnector(connectorConfiguration,
				new ConfigurationInitializationContext(getIndexLayer(),
						(IExternalCredentialsProvider) globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class)),
				null);
	}

}
