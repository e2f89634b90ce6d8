package org.solmerio.engine.service.persistence;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/** Imports project stores from a given directory. See {@link StoreImportServiceBase}. */
@Path("api/projects/{project}/store-import")
public class ProjectStoreImportService extends StoreImportServiceBase {

	/** Imports project stores from the given directory into the project. */
	@POST
	@Operation(summary = "Import stores into project", description = "Imports stores from the given directory into the project")
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	public String importStores(@QueryParam("store-directory") String storeDirectory) throws StorageException {
		return importStores(storeDirectory, getProjectStorageSystem());
	}

}
