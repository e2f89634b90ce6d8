/*
 * Exposes REST endpoints for one project's connectors: one returns the stored connector statuses,
 * and three PUT endpoints switch a named merge-request option on or off. Each PUT handler passes a
 * fixed option name and the boolean as the text "true" or "false" to updateOptionInAllConnectors.
 * That method loads the project configuration from the project's meta index, hands each connector
 * to setConnectorOptionIfExists and then writes the configuration back. Validation failures are
 * collected instead of stopping the loop, and once the configuration is saved they are reported
 * together in a single 400 response.
 */
package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.project.ProjectConnectorStatus;
import org.solmerio.engine.index.project.ProjectConnectorStatusIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * API to access information about project connectors and to update their merge request voting options.
 */
@Path("api/projects/{project}/connectors")
public class ProjectConnectorsService extends ApiBase {

	/** Returns the status details. */
	@GET
	@Path("statuses")
	@Operation(summary = "Get connector status details",
			description = "Returns detailed status information for each connector in a project", tags = {"Project"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<ProjectConnectorStatus> getStatusDetails() throws StorageException {
		ProjectConnectorStatusIndex connectorStatusIndex = openProjectIndex(ProjectConnectorStatusIndex.class, null);
		// The statuses are returned exactly as the index holds them, with no filtering or sorting
		// here.
		return connectorStatusIndex.getAllStatuses();
	}

	/** Sets the findings integration option for merge requests. */
	@PUT
	@Path("voting-options/findings")
	@Operation(summary = "Enable or disable Findings Integration",
			description = "Enable or disable Findings Integration for all connectors of the project which support Findings Integration",
			tags = {"Project"})
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public void enableFindings(@PathParam("project") PublicProjectId projectId,
							   @Parameter(description = "Whether to enable findings integration for this project")
							   @DefaultValue("true") @QueryParam("enable") boolean enable) throws StorageException {
		// The enable parameter defaults to true, so a PUT without it switches the option on. The
		// option name must match the connector's option key exactly, because
		// setConnectorOptionIfExists looks the option up by this string.
		updateOptionInAllConnectors(projectId, "Enable Findings integration for merge requests",
				Boolean.toString(enable));
	}

	/** Sets the test gap integration option for merge requests. */
	@PUT
	@Path("voting-options/test-gaps")
	@Operation(summary = "Enable or disable Test Gaps Integration",
			description = "Enable or disable Test Gaps Integration for all connectors of the project which support Test Gaps Integration",
			tags = {"Project"})
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public void enableTestGaps(@PathParam("project") PublicProjectId projectId,
							   @Parameter(description = "Whether to enable test gaps integration for this project")
							   @DefaultValue("true") @QueryParam("enable") boolean enable) throws StorageException {
		// Works like enableFindings but uses the test gap option key, so it only affects
		// connectors that already carry that option.
		updateOptionInAllConnectors(projectId, "Enable Test Gap integration for merge requests",
				Boolean.toString(enable));
	}

	/** Sets the commit alerts option for merge requests. */
	@PUT
	@Path("voting-options/commit-alerts")
	@Operation(summary = "Enable or disable Commit Alerts Integration",
			description = "Enable or disable Commit Alerts Integration for all connectors of the project which support Commit Alerts Integration",
			tags = {"Project"})
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public void enableCommitAlerts(@PathParam("project") PublicProjectId projectId,
								   @Parameter(description = "Whether to enable commit alerts integration for this " +
														"project")
								   @DefaultValue("true") @QueryParam("enable") boolean enable) throws StorageException {
		// Works like enableFindings but uses the commit alerts option key.
		updateOptionInAllConnectors(projectId, "Enable Commit Alerts for merge requests",
				Boolean.toString(enable));
	}

	/**
	 * Updates an option in all connectors of a project. Only connectors which already have the option are updated,
	 * and only if they still validate with the new value. Connectors which do not support the option are not affected.
	 */
	private void updateOptionInAllConnectors(PublicProjectId projectId, String optionName, String value) throws StorageException {
		IndexLayer indexLayer = getIndexLayer();
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();

		// The validation context carries the current user's name, the index layer and the external
		// credentials index. It is built once and shared by every connector validated in the loop
		// below.
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(
				Optional.of(getUser().getUsername()), indexLayer,
				globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class),
				ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);

		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);

		// The connectors of this configuration object are changed in place by the loop, and the
		// same object is written back afterwards.
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		// Failures are collected so that one rejected connector does not stop the remaining
		// connectors from being updated.
		List<ProjectConfigurationException> configurationExceptions = new ArrayList<>();

		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			try {
				// Example: with three connectors where the second fails validation, the first and
				// third get the new value and the second keeps its old one. The request then ends
				// with a 400 that lists one message.
				setConnectorOptionIfExists(context, projectId, connector, optionName, value);
			} catch (ProjectConfigurationException e) {
				LogManager.getLogger().warn("Connector validation failed: " + e.getMessage(), e);
				configurationExceptions.add(e);
			}
		}

		// The save happens before the error check, so connectors that passed validation keep their
		// new value even when others failed. It also runs when no connector has the option,
		// writing the configuration back unchanged.
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);

		if (!configurationExceptions.isEmpty()) {
			List<String> errorMessages = configurationExceptions
					.stream()
					.map(ProjectConfigurationException::getMessage)
					.collect(Collectors.toList());
			// The entity is serialized under the keys "message" and "errorList", and errorList
			// holds one entry per failed connector in loop order.
			ConnectorValidationErrorResponseEntity entity = new ConnectorValidationErrorResponseEntity(
					"Some connectors could not be updated.", errorMessages);
			// The explicit Response makes the client receive the error entity as the body of the
			// 400 reply.
			throw new BadRequestException(
					Response.status(Response.Status.BAD_REQUEST).entity(entity).build());
		}

	}

	private void setConnectorOptionIfExists(ConfigurationInitializationContext context, PublicProjectId projectId,
											ConnectorConfiguration connector,
											String optionName, String value) throws ProjectConfigurationException {
		// A null value means the connector lacks this option, so it is skipped silently and never
		// counted as a failure.
		if (connector.getOptionValue(optionName) == null) {
			return;
		}

		// Validation runs on a serialized deep copy. If loadAndValidateConnector throws, the
		// connector inside the project configuration still holds its old value.
		ConnectorConfiguration connectorCopy = SerializationUtils.cloneBySerialization(connector);
		connectorCopy.setOptionValue(optionName, value);

		try {
			// A StorageException raised while resolving the internal project ID or validating is
			// wrapped as a ProjectConfigurationException. The caller then records it as one failed
			// connector instead of aborting the whole request.
			ConnectorUtils.loadAndValidateConnector(connectorCopy, context,
					getIndexLayer().resolveToInternalProjectId(projectId));
		} catch (StorageException e) {
			throw new ProjectConfigurationException(e);
		}

		// This line is reached only after the copy validated, and the caller's later save persists
		// the change.
		connector.setOptionValue(optionName, value);
	}

	/** Class for reporting connector validation errors returned by web-services. */
	@ExportToTypeScript
	public static class ConnectorValidationErrorResponseEntity {

		/** {@link #message} */
		private static final String MESSAGE_PROPERTY = "message";

		/** {@link #errorMessages} */
		private static final String ERROR_LIST_PROPERTY = "errorList";

		/**
		 * The key constants are shared by the field annotations and the constructor parameters, so
		 * writing and reading the JSON use the same names.
		 */
		@JsonProperty(MESSAGE_PROPERTY)
		private final String message;

		@JsonProperty(ERROR_LIST_PROPERTY)
		private final List<String> errorMessages;

		/**
		 * The annotated constructor lets Jackson rebuild the entity from JSON carrying these two
		 * keys. The list is stored as it was passed in.
		 */
		@JsonCreator
		public ConnectorValidationErrorResponseEntity(@JsonProperty(MESSAGE_PROPERTY) String message,
				@JsonProperty(ERROR_LIST_PROPERTY) List<String> errorMessages) {
			this.message = message;
			this.errorMessages = errorMessages;
		}
	}

}
