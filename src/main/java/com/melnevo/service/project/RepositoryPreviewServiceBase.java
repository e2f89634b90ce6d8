package com.melnevo.service.project;

import jakarta.ws.rs.BadRequestException;

import java.util.Collection;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Provides preview information for a project, e.g. available branches.
 */
public abstract class RepositoryPreviewServiceBase extends ApiBase {

	/**
	 * Called only after the permission check has passed. The credentials argument is null when no
	 * account could be resolved.
	 */
	protected abstract Collection<String> retrieveValuesFromRepository(boolean projectExists,
			PublicProjectId projectId, ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws StorageException, RepositoryException, ProjectConfigurationException;

	/**
	 * Returns a preview information for a project.
	 *
	 * @param connectorConfiguration configuration of the connector
	 * @param projectId              project ID, used to potentially check permissions for the project
	 * @return a list of values from repository
	 */
	protected Collection<String> previewValues(ConnectorConfiguration connectorConfiguration,
			PublicProjectId projectId) throws StorageException, RepositoryException {
		ExternalCredentialsIndex index = openGlobalIndex(ExternalCredentialsIndex.class);
		// Credentials are looked up by the connector's "Account" option. The result may be null,
		// which the permission check handles.
		ExternalCredentials credentials = index.getExternalCredentials(
				connectorConfiguration.getOptionValue("Account"));

		// A null or unresolvable project ID is treated as a project still being created. This
		// choice decides which permissions are checked.
		boolean projectExists = projectId != null && getIndex().tryResolveProject(projectId).isPresent();

		// Permissions are checked before any repository access, so an unauthorized request never
		// reaches the repository.
		checkPreviewPermissions(projectExists, projectId, credentials);

		try {
			return retrieveValuesFromRepository(projectExists, projectId, credentials, connectorConfiguration);
		} catch (ProjectConfigurationException e) {
			// Configuration errors from the subclass become a 400 response carrying the cause's
			// message.
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * Checks if the user has permission to use the preview for a repository.
	 */
	private void checkPreviewPermissions(boolean projectExists, PublicProjectId projectId,
			ExternalCredentials credentials) throws StorageException {
		// An existing project needs EDIT on that project. A new project needs CREATE_PROJECTS,
		// plus VIEW on the external account whenever one was resolved.
		if (projectExists) {
			getPermissions().checkProjectPermission(projectId, EProjectPermission.EDIT);
		} else {
			getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);

			if (credentials != null) {
				getPermissions().checkBasicPermission(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
						credentials.credentialsName, EBasicPermission.VIEW);
			}
		}
	}

	/**
	 * Retrieves a {@link ProjectIndex} provider, used to evaluate user's permissions.
	 */
	private ProjectIndex getIndex() throws StorageException {
		return openGlobalIndex(ProjectIndex.class);
	}
}
