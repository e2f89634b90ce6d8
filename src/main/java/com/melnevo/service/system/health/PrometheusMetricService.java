/*
 * Serves the health and system-info metrics in Prometheus text format. Access is controlled by two
 * environment variables that are read once when the class loads: one switches the endpoint on, the
 * other optionally requires a matching token. When access is refused, the method returns an
 * explanatory comment block instead of throwing, so the response still comes back as normal text.
 */
package com.melnevo.service.system.health;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.lib.commons.string.StringUtils;

@Path("api/monitoring/prometheus")
public class PrometheusMetricService extends ApiBase {

	private static final String ENABLEMENT_VARIABLE = "TS_PROMETHEUS_ENABLED";
	private static final String TOKEN_VARIABLE = "TS_PROMETHEUS_TOKEN";

	/**
	 * Boolean.parseBoolean yields false for null, so an unset variable disables the endpoint; only
	 * "true", in any letter case, enables it. Changes take effect only after a restart.
	 */
	private static final boolean ENABLED = Boolean.parseBoolean(System.getenv(ENABLEMENT_VARIABLE));
	private static final String TOKEN = System.getenv(TOKEN_VARIABLE);

	/**
	 * The same message is returned whether the endpoint is disabled or the token is wrong, so a
	 * caller cannot tell which check failed.
	 */
	private static final String ERROR_MESSAGE = "# Prometheus end-point not enabled or invalid token.\n" +
												"\n" +
												"# To enable the end-point set environment variable " +
												ENABLEMENT_VARIABLE + " to \"true\".\n" +
												"# You can configure an optional authentication token in environment variable " +
												TOKEN_VARIABLE + ".\n" +
												"# If this is given, the metrics are only provided if the correct token is appended to the" +
												" end-point after a slash.";

	/** Returns all the metrics as a list of formatted Prometheus output strings. */
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresNoLogin
	@Operation(summary = "Get prometheus metrics", description = "Returns metrics in prometheus format", tags = "Monitoring")
	public String getMetrics(@QueryParam("token") String token) throws StorageException {
		if (!ENABLED || !authenticated(token)) {
			return ERROR_MESSAGE;
		}

		// The index and service info are handed to a fresh builder on every request; the builder
		// holds no state between calls.
		SystemInfoIndex systemInfoIndex = openGlobalIndex(SystemInfoIndex.class);
		PrometheusMetricsBuilder prometheusMetricsBuilder = new PrometheusMetricsBuilder(systemInfoIndex,
				serviceInfo);
		return prometheusMetricsBuilder.buildMetrics();
	}

	/**
	 * With no token configured, whether null or empty, every request passes. Otherwise only an
	 * exact, case-sensitive match passes, and a null request token fails.
	 */
	private static boolean authenticated(String token) {
		if (StringUtils.isEmpty(TOKEN)) {
			return true;
		}
		return TOKEN.equals(token);
	}

}
