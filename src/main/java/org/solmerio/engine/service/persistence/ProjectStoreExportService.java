/*
 * Exposes a GET endpoint under a project path that exports selected stores of that project's
 * storage system to a directory through StoreExportServiceBase.
 */
package org.solmerio.engine.service.persistence;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/** Exports project stores to a given directory. See {@link StoreExportServiceBase}. */
@Path("api/projects/{project}/store-export")
public class ProjectStoreExportService extends StoreExportServiceBase {

	/** Exports project stores as files to a given directory. */
	@GET
	@Operation(summary = "Export project stores", description = "Export project stores as files to a given directory")
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	public String exportStores(@QueryParam("store-directory") String storeDirectory,
			@QueryParam("stores") Set<String> stores) throws StorageException {
		// The required permission is the global BACKUP one, not a project permission; the
		// {project} path segment is not bound here, and the storage system comes from the
		// inherited getProjectStorageSystem.
		return exportStores(storeDirectory, stores, getProjectStorageSystem());
	}

}
