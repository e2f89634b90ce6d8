/*
 * Serves a GET endpoint that returns the container information for a uniform path in a project,
 * read at an optional commit. A strategy chosen from the path and the project storage system does
 * the lookup, and the inherited determineHistoryOption turns the "t" query parameter into the
 * history view it reads. A null result is logged and turned into a 404. Responses carry the Cache
 * annotation with a max age of 1.
 */
package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.resolution_strategy.IResourceResolutionStrategy;
import org.solmerio.engine.service.resource.resolution_strategy.ResourceResolutionStrategyFactory;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * This service allows to retrieve information associated with resources like the
 * accumulated commit information etc.
 */
@Path("api/projects/{project}/directory")
@Cache(maxAge = 1)
public class ResourceInfoService extends ApiBase {

	/** {@link Logger} instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Retrieves the resource/directory information for a path. */
	@GET
	@Operation(summary = "Get the resource/directory information", description = "Retrieves the resource/directory information for a resource or a resource "
			+ "sub-tree.", tags = "Project", responses = {
					@ApiResponse(responseCode = "404", description = "The resource for the given uniform path could not be found.")})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public ContainerInfo getResourceInfo(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to retrieve the resource/directory information for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath)
			throws StorageException {
		// The strategy is picked per request from the uniform path itself, so different kinds of
		// paths can be resolved by different implementations over the same project storage.
		IResourceResolutionStrategy resourceResolutionStrategy = ResourceResolutionStrategyFactory
				.getStrategy(uniformPath, getProjectStorageSystem());

		// The commit descriptor may be absent or carry a branch prefix before the timestamp.
		// determineHistoryOption resolves either form, and the strategy reads the container at
		// that point in history.
		ContainerInfo container = resourceResolutionStrategy.getContainerInfoForPath(uniformPath,
				determineHistoryOption(commit));
		// A resource that cannot be found is logged and reported to the caller as not found.
		if (container == null) {
			// The log line names the requested path. The exception text below does not, so the
			// path appears only in the server log and not in the response.
			LOGGER.warn("The resource for the uniform path " + uniformPath + " could not be found.");
			throw new NotFoundException("The resource for the given uniform path could not be found.");
		}
		return container;
	}

}
