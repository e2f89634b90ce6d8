/*
 * Renders metrics as Prometheus text lines of the form "name value timestamp". The health metrics
 * from every ESystemHealthMetric come first. The numeric system-info entries follow, taken from
 * fragments updated at least daily, sorted by name and labelled with the process id of their
 * fragment. A single millisecond timestamp, taken once per build, is shared by all lines. Values
 * pass through one static formatter that is locked during use.
 */
package com.melnevo.service.system.health;

import java.text.NumberFormat;
import java.util.Comparator;
import java.util.Locale;

import org.solmerio.engine.index.system_info.SystemInfoEntry;
import org.solmerio.engine.index.system_info.SystemInfoFragmentBase;
import org.solmerio.engine.index.system_info.SystemInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Builds prometheus metrics */
class PrometheusMetricsBuilder {

	private final SystemInfoIndex systemInfoIndex;
	/**
	 * Locale.US gives a dot as the decimal separator, with at most two fraction digits and no
	 * grouping. For example, 1234.567 becomes "1234.57" and 3.0 becomes "3".
	 */
	private static final NumberFormat METRIC_VALUE_FORMAT;

	static {
		NumberFormat metricValueFormat = NumberFormat.getNumberInstance(Locale.US);
		metricValueFormat.setMinimumFractionDigits(0);
		metricValueFormat.setMaximumFractionDigits(2);
		metricValueFormat.setGroupingUsed(false);
		METRIC_VALUE_FORMAT = metricValueFormat;
	}

	private final IMelnevoServiceInfo serviceInfo;

	PrometheusMetricsBuilder(SystemInfoIndex systemInfoIndex, IMelnevoServiceInfo serviceInfo) {
		this.systemInfoIndex = systemInfoIndex;
		this.serviceInfo = serviceInfo;
	}

	public String buildMetrics() throws StorageException {
		StringBuilder resultBuilder = new StringBuilder();
		// Read once so that every line of one scrape carries the same timestamp.
		long now = System.currentTimeMillis();
		appendHealthMetrics(now, resultBuilder);
		appendSystemInfoMetrics(now, resultBuilder);
		return resultBuilder.toString();
	}

	private void appendHealthMetrics(long now, StringBuilder resultBuilder) throws StorageException {
		resultBuilder.append("# Health metrics\n");
		// Follows declaration order, so health lines appear as workers, users, projects, version.
		for (ESystemHealthMetric metric : ESystemHealthMetric.values()) {
			PairList<String, Double> result = metric.reportMetrics(serviceInfo);
			result.forEach((name, value) -> resultBuilder.append(buildMetricName(metric, name))
					.append(" ")
					.append(formatMetricValue(value))
					.append(" ")
					.append(now)
					.append("\n"));
		}
	}

	private void appendSystemInfoMetrics(long now, StringBuilder resultBuilder) throws StorageException {
		resultBuilder.append("\n# System info metrics\n");

		PairList<SystemInfoEntry, SystemInfoFragmentBase> allEntries = new PairList<>();
		for (SystemInfoFragmentBase fragment : systemInfoIndex.getAllValidFragments()) {
			if (!fragment.isUpdatedAtLeastDaily()) {
				// Skip fragments that have not been updated within the last day
				continue;
			}

			for (SystemInfoEntry entry : fragment.convertToKeyValuePairs()) {
				// Entries without a numeric value are dropped, since a Prometheus line needs a
				// number.
				if (entry.getNumericValue().isPresent()) {
					allEntries.add(entry, fragment);
				}
			}
		}
		// Sorting by entry name puts lines for the same metric from different processes next to
		// each other.
		CollectionUtils.sortByFirst(allEntries, Comparator.comparing(SystemInfoEntry::getName));

		allEntries.forEach((entry, fragment) -> resultBuilder.append(buildMetricName(entry))
				.append("{process=\"")
				.append(fragment.getProcessId())
				.append("\"} ")
				.append(formatMetricValue(getDouble(entry)))
				.append(" ")
				.append(now)
				.append("\n"));
	}

	private static String formatMetricValue(double value) {
		// NumberFormat keeps internal state and is not thread-safe, and this instance is shared by
		// all concurrent requests.
		synchronized (METRIC_VALUE_FORMAT) {
			return METRIC_VALUE_FORMAT.format(value);
		}
	}

	private static double getDouble(SystemInfoEntry entry) {
		// The entries collected above always hold a value, but the method also maps a missing
		// value or NaN to 0.0 so that every line gets a number.
		if (entry.getNumericValue().isEmpty()) {
			return 0.0;
		}

		double value = entry.getNumericValue().getAsDouble();
		if (Double.isNaN(value)) {
			return 0.0;
		}

		return value;
	}

	/**
	 * Example: "CPU Load (%)" is lowercased to "cpu load (%)", runs of spaces and parentheses
	 * become "_" to give "cpu_load_%_", "%" becomes "percent", and one trailing underscore is
	 * removed, giving "cpu_load_percent".
	 */
	private static String buildMetricName(SystemInfoEntry entry) {
		String metricName = entry.getName().toLowerCase();
		metricName = metricName.replaceAll("[ ()]+", "_");
		metricName = metricName.replace(":", "");
		metricName = metricName.replace("%", "percent");
		metricName = metricName.replaceFirst("_$", "");
		return metricName;
	}

	/**
	 * Dots and dashes become underscores, so users/"active.last-day" gives
	 * "users_active_last_day", while an empty name, as from VERSION, gives just "version".
	 */
	private static String buildMetricName(ESystemHealthMetric metric, String name) {
		if (StringUtils.isEmpty(name)) {
			return metric.getNamePrefix();
		}
		return metric.getNamePrefix() + "_" + name.replaceAll("[-.]", "_");
	}
}
