package com.melnevo.service.metrics.table;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The parameters of the metric table: the threshold configuration, the metrics (all if none), whether to show only
 * the metrics of the configuration, and the test partitions (all if none). Subclasses read them from the query or
 * the form.
 */
public abstract class MetricTableServiceParametersBase {

	/** Parameter name of the threshold configuration. */
	public static final String CONFIGURATION_NAME_PARAMETER = "configuration-name";

	/** Parameter name of the metrics. */
	public static final String METRICS_PARAMETER = "metrics";

	/** Parameter name of the limit to the configuration's metrics. */
	public static final String LIMIT_TO_PROFILE_PARAMETER = "limit-to-profile";

	/** Parameter name of the partitions. */
	public static final String PARTITIONS_PARAMETER = "partitions";

	/** Returns the name of the threshold configuration. */
	public abstract String getThresholdConfigurationName();

	/** Returns the metrics to show; empty for all. */
	public abstract List<String> getMetricsToConsider();

	/** Returns whether only metrics with a threshold in the configuration are shown. */
	public abstract boolean isLimitToProfile();

	/** Returns the partitions of test metrics, empty for all. */
	public Optional<Set<String>> getPartitions() {
		Set<String> partitions = getPartitionSet();
		if (partitions == null || partitions.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(partitions);
	}

	/** Returns the partitions as passed, possibly null. */
	protected abstract Set<String> getPartitionSet();
}
