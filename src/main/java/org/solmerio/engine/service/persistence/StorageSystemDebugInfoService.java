/*
 * Returns a plain-text storage description for callers with ACCESS_ADMINISTRATIVE_SERVICES,
 * provided the raw storage system offers IStorageInfoCapability.
 */
package org.solmerio.engine.service.persistence;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStorageInfoCapability;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/** Service to obtain debug information about the storage system. */
@Path("api/debug/storage-system")
@ServiceType(EServiceType.DEBUG)
public class StorageSystemDebugInfoService extends ApiBase {

	/** Gets the global storage info from the raw layer. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get storage system debug info", description = "Provides debug information about the storage system", tags = "Debugging")
	@Produces("text/plain")
	public String getStorageInfo() throws StorageException {
		// The capability is looked up on the raw storage system provider rather than on a
		// schema-aware storage system as in the other store services.
		Optional<IStorageInfoCapability> storageInfoCapability = serviceInfo.getIndexLayer()
				.getRawStorageSystemProvider().getCapability(IStorageInfoCapability.class);

		if (storageInfoCapability.isEmpty()) {
			// A provider without the capability still yields a normal text response carrying this
			// message, not an exception.
			return "Info capability not supported by the storage system!";
		}

		// The text comes back exactly as the capability produces it.
		return storageInfoCapability.get().getStorageInfo();
	}

}
