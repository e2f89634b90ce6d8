package com.melnevo.service.project.metric_thresholds;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The name of a threshold profile together with the names of the metrics included in it.
 */
@ExportToTypeScript
public class MetricsForThresholdProfile {

	/** JSON property name of the profile name. */
	private static final String THRESHOLD_PROFILE_NAME_PROPERTY = "name";
	/** JSON property name of the metrics list. */
	private static final String METRICS_LIST_PROPERTY = "metrics";

	/** The name of the profile */
	@JsonProperty(THRESHOLD_PROFILE_NAME_PROPERTY)
	private String name;
	/** The names of the metrics included in the profile */
	@JsonProperty(METRICS_LIST_PROPERTY)
	private ArrayList<String> metrics;

	@JsonCreator
	public MetricsForThresholdProfile(@JsonProperty(THRESHOLD_PROFILE_NAME_PROPERTY) String profileName,
									  @JsonProperty(METRICS_LIST_PROPERTY) ArrayList<String> metricsList) {
		this.name = profileName;
		this.metrics = metricsList;
	}
}
