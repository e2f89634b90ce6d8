/*
 * Exposes, as plain text for debugging, the resolved Simulink output data types stored for one
 * model. The uniform path in the request selects the model, and the optional t query parameter
 * selects the history state at which the SimulinkOutputDataTypeIndex is opened. The stored
 * SimulinkResolvedDataTypes value is returned through its toString, or a 404 is raised when
 * nothing is stored for that path.
 */
package com.melnevo.service.debug.simulink;

import com.melnevo.index.simulink.signal_type.SimulinkOutputDataTypeIndex;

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
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;

@Path("api/projects/{project}/debug/simulinkdatatypes/{uniformPath}")
public class DebugSimulinkDataTypesService extends ApiBase {

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get resolved Simulink output data types", description = "Returns a string representation of the resolved Simulink output data types.", tags = {
			"Debugging", "Simulink" })
	public String getDebugContent(@PathParam("uniformPath") UniformPath uniformPath,
								  @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
																  @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// When t is absent, commit is null; determineHistoryOption turns it into the history
		// option under which the project index is opened.
		SimulinkOutputDataTypeIndex index = getProjectStorageSystem().openProjectIndex(
				SimulinkOutputDataTypeIndex.class, determineHistoryOption(commit));

		SimulinkResolvedDataTypes resolvedDataTypes = index.getValue(uniformPath);
		// A null value means the index holds no entry for this path at that point in history, and
		// this is reported as 404 Not Found rather than as an empty body.
		if (resolvedDataTypes == null) {
			throw new NotFoundException("No resolved data types for model " + uniformPath + " found!");
		}

		return resolvedDataTypes.toString();
	}
}
