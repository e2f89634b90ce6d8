package com.melnevo.index.dashboard;

import com.melnevo.core.migration.IMigratableVersion;

/**
 * The versions of the format of exported {@link DashboardDescriptor}s, in ascending order. An export is a
 * {@link com.melnevo.core.migration.MelnevoVersionContainer}.
 */
public enum EDashboardVersion implements IMigratableVersion {

	/** The first version of the format. */
	DASHBOARD_VERSION_1;

	/** The current version. */
	public static final EDashboardVersion CURRENT_VERSION = DASHBOARD_VERSION_1;

	/** The first version needs no migration. */
	@Override
	public String migrate(String json) {
		return json;
	}
}
