/*
 * Serves a text report of global store sizes to callers holding VIEW_SYSTEM_STATUS, built by the
 * shared CSV routine in StoreStatisticsServiceBase.
 */
package org.solmerio.engine.service.persistence;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/** Produces statistics about global store sizes. */
@Path("api/store-size")
public class GlobalStoreStatisticsService extends StoreStatisticsServiceBase {

	/** Returns a textual description of global store sizes. */
	@GET
	@Operation(summary = "Get global store size statistics", description = "Returns a textual summary of the store sizes the global stores.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	public String getStoreSizes() throws StorageException {
		// The report has a header line and then one semicolon-separated line per store of the
		// global storage system, in sorted name order.
		return getStoreSizeStatistics(getGlobalStorageSystem());
	}
}
