/*
 * Returns the selected ESystemHealthMetric groups as plain-text lines of the form "name value
 * timestamp" to callers with the view-system-status permission. Each name is the optional caller
 * prefix, the group prefix and the pair name joined by dots, with empty parts and their dots left
 * out. Values pass through one shared, locked formatter, and the timestamp is in seconds and
 * shared by all lines of a response.
 */
package com.melnevo.service.system.health;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.PairList;

/** Performs monitoring. */
@Path("api/health-metrics")
public class SystemHealthMetricService extends ApiBase {

	/**
	 * Same settings as the Prometheus builder: US decimal point, zero to two fraction digits and
	 * no grouping.
	 */
	private static final NumberFormat METRIC_VALUE_FORMAT = NumberFormat.getNumberInstance(Locale.US);

	static {
		METRIC_VALUE_FORMAT.setMinimumFractionDigits(0);
		METRIC_VALUE_FORMAT.setMaximumFractionDigits(2);
		METRIC_VALUE_FORMAT.setGroupingUsed(false);
	}

	/** Performs the requested metrics computation. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@Operation(summary = "Get system health metrics.", description = "Returns health metrics in plaintext format.", tags = "Monitoring")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.APPLICATION_JSON })
	public String getSystemHealthMetrics(
			@Parameter(description = "One or more enabled metrics. If none is given, all metrics are activated.") @QueryParam("metrics") List<String> metricParameters,

			@Parameter(description = "A prefix to be prepended to the metrics.") @QueryParam("prefix") @DefaultValue("") String prefix)
			throws StorageException {
		StringBuilder resultBuilder = new StringBuilder();
		// Epoch seconds, cast to int; the Prometheus builder uses milliseconds instead.
		int now = (int) (System.currentTimeMillis() / 1000);
		// The parameter description says all metrics are used when none is given; the choice
		// itself is made in SystemHealthUtils.
		List<ESystemHealthMetric> metrics = SystemHealthUtils.determineChecksOrMetrics(metricParameters, ESystemHealthMetric.class);
		for (ESystemHealthMetric metric : metrics) {
			PairList<String, Double> result = metric.reportMetrics(serviceInfo);
			// Names keep their dots and dashes here, unlike the Prometheus output.
			result.forEach((name, value) -> resultBuilder
					.append(buildName(prefix, metric.getNamePrefix(), name))
					.append(" ")
					.append(formatMetricValue(value))
					.append(" ")
					.append(now)
					.append("\n"));
		}
		return resultBuilder.toString();
	}

	/** Formats a metric value with the shared formatter, one thread at a time. */
	private static String formatMetricValue(Double value) {
		synchronized (METRIC_VALUE_FORMAT) {
			return METRIC_VALUE_FORMAT.format(value);
		}
	}

	/**
	 * Each dot is added only if text already precedes it and the next part is non-empty. Example:
	 * "melnevo", "users", "active.last-day" gives "melnevo.users.active.last-day"; "", "version",
	 * "" gives "version"; and "x", "version", "" gives "x.version".
	 */
	private static String buildName(String mainPrefix, String metricPrefix, String metricName) {
		StringBuilder result = new StringBuilder(mainPrefix);
		if (result.length() > 0 && !metricPrefix.isEmpty()) {
			result.append(".");
		}
		result.append(metricPrefix);
		if (result.length() > 0 && !metricName.isEmpty()) {
			result.append(".");
		}
		result.append(metricName);
		return result.toString();
	}

}
