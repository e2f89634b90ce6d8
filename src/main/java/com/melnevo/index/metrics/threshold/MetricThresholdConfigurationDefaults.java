package com.melnevo.index.metrics.threshold;

import java.util.Arrays;

/**
 * Names of the built-in metric threshold configurations. They are not stored, but made for each project from the
 * metrics the project has (see {@code ProjectThresholdConfigurationUtils}).
 */
public class MetricThresholdConfigurationDefaults {

	/** Built-in configuration with a threshold for each public metric of the project. */
	public static final String PROJECT_DEFAULT = "Project Default";

	/** Built-in configuration shown in the sidebar: the public metrics that can be rated. */
	public static final String SIDEBAR_DEFAULT = "Sidebar Default";

	/** The names of all built-in configurations. */
	public static final String[] DEFAULT_THRESHOLD_CONFIGURATION_NAMES = { PROJECT_DEFAULT, SIDEBAR_DEFAULT };

	/** Returns whether the name is that of a built-in configuration. */
	public static boolean isBuiltInThresholdConfiguration(String thresholdConfigurationName) {
		return Arrays.asList(DEFAULT_THRESHOLD_CONFIGURATION_NAMES).contains(thresholdConfigurationName);
	}
}
