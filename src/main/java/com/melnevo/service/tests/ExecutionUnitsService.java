/*
 * Serves one execution unit of a project over REST. The request path gives the unit's uniform path
 * and its partition, and the optional t parameter picks the point in history; the unit is then
 * read from the execution-unit index opened at that point.
 */
package com.melnevo.service.tests;

import com.melnevo.index.testimpact.ExecutionUnitIndex;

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
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/projects/{project}/execution-units/{executionUnit}")
public class ExecutionUnitsService extends ApiBase {

	/** Returns an execution unit. */
	@GET
	@Path("partitions/{partition}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get execution unit", description = "Returns a execution unit.", tags = {"Tests"})
	public ExecutionUnit getExecutionUnit(
			@PathParam("executionUnit") @Parameter(description = "The execution unit to return.") UniformPath executableUnitPath,
			@PathParam("partition") @Parameter(description = "The partition of the execution unit") String partition,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The index is opened at the history point derived from t, so the same unit can give
		// different results for different commits or branches.
		ExecutionUnitIndex testImplementationIndex = openProjectIndex(ExecutionUnitIndex.class,
				determineHistoryOption(commit));
		// The lookup uses both the partition and the path, so the same path in another partition
		// may give another unit or none.
		ExecutionUnit executionUnit = testImplementationIndex.getExecutionUnit(partition, executableUnitPath);
		if (executionUnit == null) {
			// NotFoundException makes the JAX-RS runtime answer 404 instead of returning an empty
			// body.
			throw new NotFoundException("Execution unit " + executableUnitPath + " does not exist!");
		}
		return executionUnit;
	}

}
