/*
 * Exposes, as plain text for debugging, the resolved Simulink signal dimensions stored for one
 * model, following the same steps as the data-types service beside it. The uniform path picks the
 * model, and the optional t parameter picks the history state at which SimulinkDimensionalityIndex
 * is opened. The stored SimulinkResolvedDimensions is returned through toString, with a 404 when
 * the path has no entry.
 */
package com.melnevo.service.debug.simulink;

import com.melnevo.index.simulink.signal_type.dimensions.SimulinkDimensionalityIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.simulink.model.SimulinkResolvedDimensions;

@Path("api/projects/{project}/debug/simulinkdimensions/{uniformPath}")
public class DebugSimulinkDimensionService extends ApiBase {

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get resolved Simulink signal dimensions", description = "Returns a string representation of the resolved Simulink signal dimensions.", tags = {
			"Debugging", "Simulink" })
	public String getDebugContent(@PathParam("uniformPath") UniformPath uniformPath,
								  @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in" +
																  " milliseconds since 1970) for which the data should be provided. This can " +
																  "optionally be prefixed by the name of the branch, followed by a colon.")
																  @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// determineHistoryOption maps the commit, which is null when t is not given, to the
		// history option used to open the index at that point.
		SimulinkDimensionalityIndex index = getProjectStorageSystem().openProjectIndex(
				SimulinkDimensionalityIndex.class, determineHistoryOption(commit));

		SimulinkResolvedDimensions resolvedDimensions = index.getValue(uniformPath);
		// When no value is stored for this path at the chosen point, the request is answered with
		// 404 rather than with an empty body.
		if (resolvedDimensions == null) {
			throw new NotFoundException("No resolved data types for model " + uniformPath + " found!");
		}

		return resolvedDimensions.toString();
	}
}
