/*
 * Reads the metric table parameters from form fields, using the parameter names the base class
 * defines, and exposes them through the base class getters. The base method getPartitions reads
 * the raw set through getPartitionSet and turns a null or empty set into an empty Optional.
 */
package com.melnevo.service.metrics.table;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;

import java.util.List;
import java.util.Set;

/** The metric table's parameters, read from the form. */
public class MetricTableServiceFormParameters extends MetricTableServiceParametersBase {

	/**
	 * Marking it required only changes the API documentation, and the field stays null if the form
	 * lacks it.
	 */
	@FormParam(CONFIGURATION_NAME_PARAMETER)
	@Parameter(description = "Name of the metric threshold configuration.", required = true)
	private String thresholdConfigurationName;

	/**
	 * Repeated form fields build this list, and per JAX-RS an absent field gives an empty list.
	 */
	@FormParam(METRICS_PARAMETER)
	@Parameter(description = "The metrics to include; all if none is given.")
	private List<String> metricsToConsider;

	@FormParam(LIMIT_TO_PROFILE_PARAMETER)
	@Parameter(description = "Whether to include only the metrics of the threshold configuration.")
	@DefaultValue("false")
	private boolean limitToProfile;

	/**
	 * Being a Set, it drops partition names that are sent more than once.
	 */
	@FormParam(PARTITIONS_PARAMETER)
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
		// The set is returned as bound, possibly null, and getPartitions in the base class turns
		// null or empty into an empty Optional.
		return partitions;
	}
}
