package com.melnevo.index.dashboard.templates;

import com.melnevo.core.migration.IMigratableVersion;

/**
 * The versions of the format of exported {@link DashboardTemplateDescriptor}s, in ascending order. An export is a
 * {@link com.melnevo.core.migration.MelnevoVersionContainer}.
 */
public enum EDashboardTemplateVersion implements IMigratableVersion {

	/** The first version of the format. */
	DASHBOARD_TEMPLATE_VERSION_1;

	/** The current version. */
	public static final EDashboardTemplateVersion CURRENT_VERSION = DASHBOARD_TEMPLATE_VERSION_1;

	/** The first version needs no migration. */
	@Override
	public String migrate(String json) {
		return json;
	}
}
