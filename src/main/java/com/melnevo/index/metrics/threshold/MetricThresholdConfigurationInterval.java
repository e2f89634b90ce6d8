package com.melnevo.index.metrics.threshold;

import java.util.Date;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;

/**
 * A metric threshold configuration (with its base configurations loaded) over the time it is valid. A configuration
 * is stored without history, so it is valid at any date and its thresholds evaluate to their configured values.
 */
public class MetricThresholdConfigurationInterval {

	/** The configuration, with its base configurations loaded. */
	private final MetricThresholdConfiguration configuration;

	/** Constructor. */
	public MetricThresholdConfigurationInterval(MetricThresholdConfiguration configuration) {
		this.configuration = configuration;
	}

	/** Returns the configuration valid at the date. */
	public MetricThresholdConfiguration getConfigurationAtDate(Date date) {
		return configuration;
	}

	/**
	 * Evaluates the threshold with the display name in the group at the date: its yellow and red values are those
	 * configured. Empty if the configuration has no such threshold.
	 */
	public Optional<EvaluatedMetricThreshold> evaluateThresholdWithDefaultLogic(String thresholdDisplayName,
			String groupName, Date date) throws MetricThresholdConfigurationException {
		for (MetricThresholdGroup group : getConfigurationAtDate(date).computeTransitiveMetricThresholdGroups()) {
			if (!group.getName().equals(groupName)) {
				continue;
			}
			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				if (threshold.getDisplayName().equals(thresholdDisplayName)) {
					return Optional.of(new EvaluatedMetricThreshold(threshold, date, threshold.getThresholdYellow(),
							threshold.getThresholdRed()));
				}
			}
		}
		return Optional.empty();
	}
}
