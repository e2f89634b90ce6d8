/*
 * Reads the same metric table parameters as the form variant, here from query parameters with
 * names the base class defines. The base class getPartitions reaches the raw partitions through
 * getPartitionSet and treats a null or empty set as "all partitions".
 */
package com.melnevo.service.metrics.table;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Set;

/** The metric table's parameters, read from the query. */
public class MetricTableServiceQueryParameters extends MetricTableServiceParametersBase {

	/**
	 * Being required is only documented, and a request without this query parameter leaves the
	 * field null.
	 */
	@QueryParam(CONFIGURATION_NAME_PARAMETER)
	@Parameter(description = "Name of the metric threshold configuration.", required = true)
	private String thresholdConfigurationName;

	/**
	 * Repeated "metrics" query parameters build the list, and per JAX-RS an absent parameter gives
	 * an empty list, meaning all metrics.
	 */
	@QueryParam(METRICS_PARAMETER)
	@Parameter(description = "The metrics to include; all if none is given.")
	private List<String> metricsToConsider;

	@QueryParam(LIMIT_TO_PROFILE_PARAMETER)
	@Parameter(description = "Whether to include only the metrics of the threshold configuration.")
	@DefaultValue("false")
	private boolean limitToProfile;

	/**
	 * Duplicate partition names in the query collapse into one entry of the Set.
	 */
	@QueryParam(PARTITIONS_PARAMETER)
	@Parameter(description = "The partitions of test metrics to consider; all if none is given.")
	private Set<String> partitions;

	/** {@inheritDoc} */
	@Override
	public String getThresholdConfigurationName() {
		return thresholdConfigurationName;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getMetricsToConsider() {
		return metricsToConsider;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isLimitToProfile() {
		return limitToProfile;
	}

	/** {@inheritDoc} */
	@Override
	protected Set<String> getPartitionSet() {
		// This raw value can be null, so callers should go through getPartitions for the value as
		// an Optional.
		return partitions;
	}
}
