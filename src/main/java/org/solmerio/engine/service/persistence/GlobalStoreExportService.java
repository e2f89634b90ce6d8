/*
 * Exposes a BACKUP-protected GET endpoint that writes selected stores of the global storage system
 * to a directory, leaving all the export work to the shared logic in StoreExportServiceBase.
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

/** Exports global stores to a given directory. See {@link StoreExportServiceBase}. */
@Path("api/store-export")
public class GlobalStoreExportService extends StoreExportServiceBase {

	/** Exports global stores */
	@GET
	@Operation(summary = "Export global stores", description = "Exports stores from global storage system partition to the given directory")
	@RequiresGlobalPermission(EGlobalPermission.BACKUP)
	public String exportStores(@QueryParam("store-directory") String storeDirectory,
			@QueryParam("stores") Set<String> stores) throws StorageException {
		// Only the storage system differs from the project variant; JAX-RS collects repeated
		// stores query parameters into the set.
		return exportStores(storeDirectory, stores, getGlobalStorageSystem());
	}

}
