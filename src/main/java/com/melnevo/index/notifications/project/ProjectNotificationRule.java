package com.melnevo.index.notifications.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.InvalidNotificationRuleException;

import java.io.Serializable;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A global rule for metric notifications: users are notified when the value of the metric crosses the threshold. This
 * rule has a constant threshold.
 */
@IndexValueClass(containedInBackup = true)
public class ProjectNotificationRule implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the rule. */
	@JsonProperty("ruleName")
	private String ruleName;

	/** The name of the metric the rule watches. */
	@JsonProperty("metricName")
	private String metricName;

	/** The threshold; may be <code>null</code> for rules that take it from elsewhere. */
	@JsonProperty("threshold")
	private Double threshold;

	/** Constructor for deserialization. */
	protected ProjectNotificationRule() {
		// for deserialization
	}

	/** Constructor. */
	public ProjectNotificationRule(String ruleName, String metricName, Double threshold) {
		this.ruleName = ruleName;
		this.metricName = metricName;
		this.threshold = threshold;
	}

	/** @see #ruleName */
	public String getRuleName() {
		return ruleName;
	}

	/** @see #metricName */
	public String getMetricName() {
		return metricName;
	}

	/** @see #threshold */
	public Double getThreshold() {
		return threshold;
	}

	/** Throws an exception if the rule has no name, no metric or no valid threshold. */
	public void checkValidity() throws InvalidNotificationRuleException {
		if (StringUtils.isEmpty(ruleName)) {
			throw new InvalidNotificationRuleException("The rule has no name.");
		}
		if (StringUtils.isEmpty(metricName)) {
			throw new InvalidNotificationRuleException("The rule '" + ruleName + "' names no metric.");
		}
		checkThreshold();
	}

	/** Throws an exception if the rule has no valid threshold. */
	protected void checkThreshold() throws InvalidNotificationRuleException {
		if (threshold == null || threshold.isNaN()) {
			throw new InvalidNotificationRuleException("The rule '" + ruleName + "' has no threshold.");
		}
	}
}
