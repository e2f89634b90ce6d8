/*
 * Exposes the health check under the legacy path "health-check". It passes the same query
 * parameters to SystemHealthCheckService and returns that service's report as plain text. The
 * report itself is built only by the delegate, so the legacy and current endpoints always give the
 * same text for the same parameters.
 */
package com.melnevo.service.system.health;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;

/** Performs monitoring. */
@Hidden
@LegacyApi
@Path("health-check")
public class LegacySystemHealthCheckService extends ApiBase {

	/**
	 * Injected by JAX-RS. It supplies the delegate instance, so that instance gets its own
	 * injected fields such as the service info.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Delegates to {@link SystemHealthCheckService} */
	@Operation(summary = "Get system health status", description = "Retrieves a log of system health status information.")
	@GET
	@RequiresNoLogin(description = "No login required to perform monitoring.")
	public Response getHealthStatus(
			@Parameter(description = "List of system health checks to perform") @QueryParam("check") List<String> checkParameters,

			@Parameter(description = "Determines if only critical health check entries should be returned") @QueryParam("critical-only") boolean criticalOnly)
			throws StorageException {
		// Obtaining the delegate through the resource context runs its injection; a plain new
		// instance would lack the service info it reads.
		SystemHealthCheckService systemHealthCheckService = resourceContext.getResource(SystemHealthCheckService.class);
		String healthStatus = systemHealthCheckService.getHealthStatus(checkParameters, criticalOnly);
		// Only the response wrapping differs from the current endpoint.
		return LegacyApiUtils.plainText(healthStatus);
	}
}
