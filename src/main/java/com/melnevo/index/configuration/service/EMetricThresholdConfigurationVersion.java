package com.melnevo.index.configuration.service;

import com.melnevo.core.migration.IMigratableVersion;

/**
 * The versions of the format of exported {@link org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration}s,
 * in ascending order. An export is a {@link com.melnevo.core.migration.MelnevoVersionContainer}.
 */
public enum EMetricThresholdConfigurationVersion implements IMigratableVersion {

	/** The first version of the format. */
	METRIC_THRESHOLD_CONFIGURATION_VERSION_1;

	/** The current version. */
	public static final EMetricThresholdConfigurationVersion CURRENT_VERSION = METRIC_THRESHOLD_CONFIGURATION_VERSION_1;

	/** The first version needs no migration. */
	@Override
	public String migrate(String json) {
		return json;
	}
}
