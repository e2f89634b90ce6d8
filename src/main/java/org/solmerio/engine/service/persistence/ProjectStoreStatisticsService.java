/*
 * Serves the same CSV-style store size report as the global variant, but for a project's storage
 * system and guarded by the project VIEW permission.
 */
package org.solmerio.engine.service.persistence;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Produces statistics about project store sizes. */
@Path("api/projects/{project}/store-size")
public class ProjectStoreStatisticsService extends StoreStatisticsServiceBase {

	/** Returns a textual description of project store sizes. */
	@GET
	@Operation(summary = "Get project store size statistics", description = "Returns a textual summary of the store sizes in a project.", tags = "Debugging")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public String getStoreSizes() throws StorageException {
		// The {project} path segment is not bound in this method; the inherited
		// getProjectStorageSystem supplies the storage system that is measured.
		return getStoreSizeStatistics(getProjectStorageSystem());
	}
}
