package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Used to store thresholds computed from a threshold configuration alongside their evaluation date.
 */
public class EvaluatedMetricThreshold extends MetricThresholdBase {

	/**
	 * ID for serialization.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The time that this threshold was evaluated at.
	 */
	@JsonIgnore
	private final Date evaluationDate;

	/**
	 * Only used for deserialization of an EvaluatedMetricThreshold object. This constructor should not be used in Java
	 * code!
	 */
	@JsonCreator
	public EvaluatedMetricThreshold(@JsonProperty("name") String metricName) {
		super(metricName);
		// The date is ignored in JSON, so it is always null on objects created by Jackson.
		this.evaluationDate = null;
	}

	/**
	 * Copies the relevant data from the given {@link MetricThreshold}.
	 */
	public EvaluatedMetricThreshold(MetricThreshold metricThreshold, Date evaluationDate, Double computedThresholdYellow, Double computedThresholdRed) {
		// The computed thresholds replace the configured values of the source threshold; the other
		// settings are copied.
		super(metricThreshold, computedThresholdYellow, computedThresholdRed);
		this.evaluationDate = evaluationDate;
	}

	/** Returns the evaluation date. */
	public Date getEvaluationDate() {
		return evaluationDate;
	}

	@Override
	public String toString() {
		return super.toString() + " with evaluation date: " + evaluationDate;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		EvaluatedMetricThreshold that = (EvaluatedMetricThreshold) o;
		return getEqualityData().equals(that.getEqualityData());
	}

	@Override
	public int hashCode() {
		// Uses the same data as equals, keeping the two consistent.
		return getEqualityData().hashCode();
	}

	/** Returns the threshold data copied from the configured threshold and the evaluation date. */
	private List<Object> getEqualityData() {
		return Arrays.asList(evaluationDate, getMetricName(), getCustomName(), getSubPath(), getThresholdYellow(),
				getThresholdRed(), getMetricSchemaSource(), getAssessmentSpecification(), getEvaluationOptions());
	}
}
