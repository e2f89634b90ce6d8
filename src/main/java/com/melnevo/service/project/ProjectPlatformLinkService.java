/*
 * Builds, for the project in the path, a map from connector identifier to that connector's commit
 * and merge-request commit link templates. It loads the project configuration, resolves the public
 * project ID to the internal one, and creates an initialization context from the index layer and
 * the global external credentials index. Those three feed ConnectorUtils.loadConnector for each
 * configured connector whose name is among the readable names of the Git-based repository
 * connector types. Only descriptors that are GitRepositoryConnectorDescriptor contribute an entry,
 * and a configuration error on any connector aborts the whole request.
 */
package com.melnevo.service.project;

import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Endpoint for retrieving valid link templates, for linking external platforms
 * like GitLab in the Melnevo UI.
 */
@Path("api/projects/{project}/linktemplates")
public class ProjectPlatformLinkService extends ApiBase {

	/**
	 * Get the project's platform links templates grouped by connector id.
	 */
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	@Operation(summary = "Get link templates", tags = "Connectors", description = "Returns link templates for external CCP links, grouped by connector identifier.")
	public Map<String, ProjectPlatformLinks> getLinkTemplates(
			@Parameter(description = "The project for whose connectors to list link templates.", required = true) @PathParam("project") PublicProjectId projectId)
			throws StorageException {

		// Keyed by connector identifier; if two configurations share an identifier, put keeps the
		// later one.
		Map<String, ProjectPlatformLinks> result = new HashMap<>();
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(projectId,
				getIndexLayer());
		// The loader needs the internal ID, while the path carries the public one.
		InternalProjectId internalProjectId = this.openGlobalIndex(ProjectIndex.class)
				.resolveToInternalId(projectId);
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(getIndexLayer(),
				getGlobalStorageSystem().openGlobalIndex(ExternalCredentialsIndex.class));
		// Configurations are selected by the readable names of all Git-based connector types, so
		// connectors of other kinds are not handed to the loader.
		Set<String> readableNames = ERepositoryConnector.getGitBasedConnectors().stream()
				.map(ERepositoryConnector::getReadableName).collect(Collectors.toSet());
		for (ConnectorConfiguration connectorConfiguration : projectConfiguration
				.getConnectorsByNames(readableNames)) {
			try {
				ConnectorDescriptorBase connectorDescriptor = ConnectorUtils.loadConnector(
						connectorConfiguration, context, internalProjectId);
				// The loaded descriptor is still checked, because only the Git descriptor type
				// exposes the two link templates; anything else is skipped silently.
				if (connectorDescriptor instanceof GitRepositoryConnectorDescriptor) {
					GitRepositoryConnectorDescriptor gitDescriptor = (GitRepositoryConnectorDescriptor) connectorDescriptor;
					result.put(connectorConfiguration.getIdentifier(), new ProjectPlatformLinks(
							gitDescriptor.getCommitLinkTemplate(),
							gitDescriptor.getCommitInMergeRequestLinkTemplate()));
				}
			} catch (ProjectConfigurationException e) {
				// Wrapping rather than skipping means one broken connector configuration fails the
				// request instead of yielding a partial map.
				throw new StorageException(e);
			}
		}
		// An empty map is returned when the project has no Git-based connectors.
		return result;
	}
}
