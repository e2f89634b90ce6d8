/*
 * Validates a connector configuration sent by PUT and reports the outcome in the response body. On
 * success the body is null, which the API documents as 204. When ProjectConfigurationException is
 * raised, its message is returned instead. An initialization context is built from the current
 * user's name, the index layer, the global external-credentials index and the PROJECT_CREATION
 * reason. The optional project id is resolved to an internal id, and both go to
 * ConnectorUtils.loadAndValidateConnector.
 */
package com.melnevo.service.project;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.EComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;

/**
 * Service for validating connector configurations.
 */
@Path("api/validate-connector")
public class ConnectorValidationService extends ApiBase {

	/**
	 * Used only to log failed validations.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Validates given {@link ConnectorConfiguration}. */
	@PUT
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	@Operation(summary = "Validates a connector configuration", description = "Validates a given connector configuration", tags = {
			"Project" }, responses = {
					@ApiResponse(responseCode = "204", description = "In case of a successful validation"),
					@ApiResponse(responseCode = "200", description = "An error message in case of validation errors") })
	public String validateConnector(@RequestBody ConnectorConfiguration connectorConfiguration,
			@Parameter(description = "The project id.") @QueryParam("project-id") PublicProjectId projectId)
			throws StorageException {
		// Only ProjectConfigurationException becomes a message; a StorageException propagates to
		// the caller as declared.
		try {
			GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();

			// The PROJECT_CREATION reason is used even when the request names an existing project.
			ConfigurationInitializationContext context = new ConfigurationInitializationContext(
					Optional.of(getUser().getUsername()), getIndexLayer(),
					(IExternalCredentialsProvider) globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);

			// If no id is given or it does not resolve to an existing project, a freshly created
			// internal id is used, so a connector can be validated before its project exists.
			Optional<InternalProjectId> internalProjectId = Optional.empty();
			// With no "project-id" query parameter, the project index is not opened at all.
			if (projectId != null) {
				internalProjectId = openGlobalIndex(ProjectIndex.class).tryResolveToInternalId(projectId);
			}

			// orElseGet creates a new internal id only when no existing project was resolved.
			ConnectorUtils.loadAndValidateConnector(connectorConfiguration, context,
					internalProjectId.orElseGet(InternalProjectId::create));
			// A null entity makes JAX-RS answer 204 No Content, matching the documented success
			// response.
			return null;
		} catch (ProjectConfigurationException e) {
			// The full exception and stack trace go to the log, while the client gets only the
			// message.
			LOGGER.warn("Validation failed: " + e.getMessage(), e);
			return e.getMessage();
		}
	}

}
