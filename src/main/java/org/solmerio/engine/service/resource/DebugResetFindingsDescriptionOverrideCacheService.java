/*
 * Exposes a debug GET endpoint, limited to holders of the administrative-services global
 * permission, that invalidates the finding-description override cache so later lookups work from a
 * fresh cache.
 */
package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.index.findings.FindingsDescriptionOverrideCache;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/** Resets the finding description overrides for all projects */
@Path("api/debug/reset-findings-description-override-cache")
@ServiceType(EServiceType.DEBUG)
public class DebugResetFindingsDescriptionOverrideCacheService extends ApiBase {

	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Resets and re-initializes the cache containing the custom finding description. ")
	public String resetCache() {
		// The cache is taken from the "__global__" provider, the same one
		// FindingTypeDescriptorService reads from, so one reset affects description lookups for
		// every project.
		getIndexLayer().getStorageCacheProvider().getCacheProvider("__global__")
				.getCacheAccess(FindingsDescriptionOverrideCache.class).invalidate("cache reset due to service call");
		return "Started reset of finding-description cache";
	}

}
