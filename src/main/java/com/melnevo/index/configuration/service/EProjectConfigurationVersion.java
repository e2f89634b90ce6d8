package com.melnevo.index.configuration.service;

import com.melnevo.core.migration.IMigratableVersion;

/**
 * The versions of the format of exported {@link org.solmerio.engine.index.configuration.instance.ProjectConfiguration}s,
 * in ascending order. An export is a {@link com.melnevo.core.migration.MelnevoVersionContainer}.
 */
public enum EProjectConfigurationVersion implements IMigratableVersion {

	/** The first version of the format. */
	PROJECT_CONFIGURATION_VERSION_1;

	/** The current version. */
	public static final EProjectConfigurationVersion CURRENT_VERSION = PROJECT_CONFIGURATION_VERSION_1;

	/** The first version needs no migration. */
	@Override
	public String migrate(String json) {
		return json;
	}
}
