package com.melnevo.service.project;

import com.melnevo.index.repository.FilesRetrieverFactory;
import com.melnevo.index.repository.IFilesRetriever;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;

/**
 * Service to preview repository files based on connector details without configuring a Melnevo project.
 */
@Path("api/files-retriever")
public class FilesRetrieverService extends RepositoryPreviewServiceBase {

	/**
	 * Retrieve list of files for a given VCS connector.
	 *
	 * @param connectorConfiguration For which the filenames should be retrieved.
	 * @param projectId              (optional) to which the connector configuration belongs
	 * @throws StorageException      if the projectId is specified but the project index cannot be opened.
	 * @throws RepositoryException   if the repository configuration was incorrect.
	 * @returns list of all files for a given VCS connector.
	 */
	@POST
	@Operation(summary = "Retrieves files from VCSs", description = "Returns list of all files for a given VCS connector existing on the default branch at HEAD", responses = {
			@ApiResponse(responseCode = "400", description = "Indicates problems with user input or project configuration.")})

	@RequiresNoPermission
	public Collection<String> previewRepositoryFiles(@RequestBody ConnectorConfiguration connectorConfiguration,
													 @Parameter(description = "The id of the project to which the connector configuration belongs") @QueryParam("projectId") PublicProjectId projectId)
			throws StorageException, RepositoryException {
		// Credential and project handling happen in the base class, which then calls
		// retrieveValuesFromRepository.
		return previewValues(connectorConfiguration, projectId);
	}

	@Override
	protected Collection<String> retrieveValuesFromRepository(boolean projectExists, PublicProjectId projectId,
															  ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws StorageException, RepositoryException, ProjectConfigurationException {
		String connectorType = connectorConfiguration.getType();
		// The connector is matched by its readable name. An unknown name is a client error (400).
		ERepositoryConnector repositoryConnector = ERepositoryConnector.findByReadableName(connectorType);
		if (repositoryConnector == null) {
			throw new BadRequestException("Unsupported connector: " + connectorType);
		}

		IFilesRetriever filesFetcher =
				FilesRetrieverFactory.getFilesRetriever(repositoryConnector, getGlobalStorageSystem());

		// A known connector without a files retriever is also rejected with 400.
		if (filesFetcher == null) {
			throw new BadRequestException("Unsupported Version Control System: " + connectorType);
		}

		String username = serviceInfo.getUser().getUsername();

		// Repository access is locked per project id; without a project id the empty id is used.
		Lock repositoryLock = serviceInfo.getLockProvider()
				.obtainLock(Optional.ofNullable(projectId).map(ProjectIdBase::toString).orElse(""));
		// The lock is taken just before try, so unlock runs only when the lock is actually held.
		// All previews without a project id share the empty-id lock, so they run one at a time.
		repositoryLock.lock();
		try {
			return filesFetcher
					.fetchFiles(getProjectMetaInfo(projectExists, projectId), username, credentials,
							connectorConfiguration);
		} finally {
			repositoryLock.unlock();
		}
	}

	/**
	 * @return Information about a project. Since the project might still be in creation, some properties
	 * can be null.
	 */
	private IFilesRetriever.ProjectMetaInfo getProjectMetaInfo(boolean isEditingExistingProject,
															   IProjectId projectId) throws StorageException {
		// Only an existing project has an internal id and a stored configuration. The
		// configuration comes from the project's meta index.
		if (isEditingExistingProject) {
			InternalProjectId internalProjectId = openGlobalIndex(ProjectIndex.class).resolveToInternalId(projectId);
			MetaIndex metaIndex =
					getProjectStorageSystem(projectId).openProjectIndex(MetaIndex.class,
							null);
			ProjectConfiguration lastProjectConfiguration =
					metaIndex.getValue(ProjectConfiguration.class);
			return new IFilesRetriever.ProjectMetaInfo(internalProjectId, lastProjectConfiguration);
		} else {
			// A project still in creation has no internal id, so it is null here.
			return new IFilesRetriever.ProjectMetaInfo(null);
		}
	}

}
