/*
 * Serves the Prometheus metrics under the legacy path "prometheus-metrics" by forwarding to
 * PrometheusMetricService and wrapping its text in a plain-text response. The token can be given
 * as a path segment or left out entirely.
 */
package com.melnevo.service.system.health;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;

@Hidden
@LegacyApi
@Path("prometheus-metrics")
public class LegacyPrometheusMetricService extends ApiBase {

	/**
	 * Injected by JAX-RS so the delegate can be obtained as a container-managed resource with its
	 * own fields injected.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Delegates to {@link #getMetrics} without a token */
	@GET
	@RequiresNoLogin
	public Response getMetricsWithoutToken() throws StorageException {
		// A null token passes only when no token is configured, because the delegate compares a
		// configured token with equals.
		return getMetrics(null);
	}

	/** Delegates to {@link PrometheusMetricService#getMetrics(String)} but in the legacy API */
	@Path("{token}")
	@GET
	@RequiresNoLogin
	public Response getMetrics(@PathParam("token") String token) throws StorageException {
		// Taken from the resource context rather than built with new, so that the delegate's
		// injected service info is populated.
		PrometheusMetricService prometheusMetricService = resourceContext.getResource(PrometheusMetricService.class);
		String metrics = prometheusMetricService.getMetrics(token);
		return LegacyApiUtils.plainText(metrics);
	}
}
