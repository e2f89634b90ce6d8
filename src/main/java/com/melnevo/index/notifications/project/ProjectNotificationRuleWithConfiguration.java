package com.melnevo.index.notifications.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.InvalidNotificationRuleException;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A global rule for metric notifications whose threshold is the one of the metric in a metric threshold
 * configuration.
 */
@IndexValueClass(containedInBackup = true)
public class ProjectNotificationRuleWithConfiguration extends ProjectNotificationRule {

	private static final long serialVersionUID = 1L;

	/** The name of the metric threshold configuration the threshold is taken from. */
	@JsonProperty("thresholdConfigurationName")
	private String thresholdConfigurationName;

	/** Constructor for deserialization. */
	protected ProjectNotificationRuleWithConfiguration() {
		// for deserialization
	}

	/** Constructor. */
	public ProjectNotificationRuleWithConfiguration(String ruleName, String metricName,
			String thresholdConfigurationName) {
		super(ruleName, metricName, null);
		this.thresholdConfigurationName = thresholdConfigurationName;
	}

	/** @see #thresholdConfigurationName */
	public String getThresholdConfigurationName() {
		return thresholdConfigurationName;
	}

	/** The threshold comes from the configuration, so a configuration must be named. */
	@Override
	protected void checkThreshold() throws InvalidNotificationRuleException {
		if (StringUtils.isEmpty(thresholdConfigurationName)) {
			throw new InvalidNotificationRuleException(
					"The rule '" + getRuleName() + "' names no threshold configuration.");
		}
	}
}
