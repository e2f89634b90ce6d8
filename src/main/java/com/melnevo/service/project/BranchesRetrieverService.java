/*
 * Lists the branch names a version-control connector configuration can reach, via a POST that
 * carries the configuration and an optional project id. The endpoint hands both to the inherited
 * previewValues. The retrieveValuesFromRepository override maps the configuration's type string to
 * a repository connector and gets a branch retriever for it from the factory. It returns the
 * fetched names as a sorted set. An unknown type or a connector without a retriever is rejected
 * with HTTP 400.
 */
package com.melnevo.service.project;

import com.melnevo.index.repository.BranchesRetrieverFactory;
import com.melnevo.index.repository.IBranchRetriever;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;

/**
 * A service that retrieves the branches of a connector configuration.
 */
@Path("api/branches-retriever")
public class BranchesRetrieverService extends RepositoryPreviewServiceBase {

	/** Returns the branches of a connector configuration. */
	@POST
	@Operation(summary = "Retrieves branches from VCSs", description = "Returns set of all branches for a given VCS connector", responses = {
			@ApiResponse(responseCode = "400", description = "Indicates problems with user input or project" + " configuration.") })
	@RequiresNoPermission
	public Collection<String> previewRepositoryBranches(
			@RequestBody ConnectorConfiguration connectorConfiguration,
			@Parameter(description = "The id of the project to which the connector configuration belongs") @QueryParam("projectId") PublicProjectId projectId)
			throws StorageException, RepositoryException {
		// previewValues comes from RepositoryPreviewServiceBase; the branch lookup for this
		// service is done in the override below.
		return previewValues(connectorConfiguration, projectId);
	}

	@Override
	protected SortedSet<String> retrieveValuesFromRepository(boolean projectExists, PublicProjectId projectId,
			ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration) throws StorageException,
					ProjectConfigurationException, RepositoryException {
		String connectorType = connectorConfiguration.getType();
		// The lookup uses the readable type name from the request body and yields null when no
		// connector has that name, which the next check turns into a 400 response.
		ERepositoryConnector repositoryConnector = ERepositoryConnector.findByReadableName(connectorType);
		if (repositoryConnector == null) {
			throw new BadRequestException("Unsupported connector: " + connectorType);
		}

		// A recognised connector can still have no branch retriever, so this second null check
		// gives its own message naming the version control system.
		IBranchRetriever branchRetriever = BranchesRetrieverFactory.getBranchRetriever(connectorConfiguration,
				repositoryConnector, getGlobalStorageSystem());
		if (branchRetriever == null) {
			throw new BadRequestException("Unsupported Version Control System: " + connectorType);
		}

		// The current user's name is passed along with the credentials. The TreeSet sorts names in
		// natural string order and drops duplicates, e.g. ["main", "develop", "main"] becomes
		// [develop, main].
		return new TreeSet<>(branchRetriever.fetchBranches(projectExists, serviceInfo.getUser().getUsername(),
				credentials, connectorConfiguration));
	}
}
