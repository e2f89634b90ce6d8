/*
 * Exposes a BACKUP-protected POST endpoint that loads stores from a directory into the global
 * storage system, leaving the import itself to StoreImportServiceBase.
 */
package org.solmerio.engine.service.persistence;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/** Imports global stores from a given directory. See {@link StoreImportServiceBase}. */
@Path("api/store-import")
public class GlobalStoreImportService extends StoreImportServiceBase {

	/** Imports global stores */
	@POST
	@Operation(summary = "Import global stores", description = "Imports stores from the given directory into the global storage system partition")
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	public String importStores(@QueryParam("store-directory") String storeDirectory) throws StorageException {
		// Passing the global storage system is what makes this the global variant; the directory
		// is forwarded unchanged and the base method's result string becomes the response.
		return importStores(storeDirectory, getGlobalStorageSystem());
	}

}
