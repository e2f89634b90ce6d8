package com.melnevo.index.metrics.assessment;

import java.io.Serializable;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The assessments of the metrics of one threshold group and the group's overall rating. */
@ExportToTypeScript
public class GroupAssessment implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Name of the threshold group. */
	@JsonProperty("name")
	private final String name;

	/** The dominant rating of the group's metrics. */
	@JsonProperty("rating")
	private final ETrafficLightColor rating;

	/** The metrics' assessments in the group's order. */
	@JsonProperty("metrics")
	private final List<MetricAssessment> metrics;

	/** Constructor. */
	@JsonCreator
	public GroupAssessment(@JsonProperty("name") String name, @JsonProperty("rating") ETrafficLightColor rating,
			@JsonProperty("metrics") List<MetricAssessment> metrics) {
		this.name = name;
		this.rating = rating;
		this.metrics = metrics;
	}

	/** Returns {@link #name}. */
	public String getName() {
		return name;
	}

	/** Returns {@link #rating}. */
	public ETrafficLightColor getRating() {
		return rating;
	}

	/** Returns {@link #metrics}. */
	public List<MetricAssessment> getMetrics() {
		return metrics;
	}
}
