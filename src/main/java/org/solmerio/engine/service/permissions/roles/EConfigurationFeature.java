package org.solmerio.engine.service.permissions.roles;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Possible configuration features. */
@ExportToTypeScript
public enum EConfigurationFeature {

	/** Feature to configure projects. */
	CONFIGURE_PROJECTS,

	/** Feature to configure analysis profiles. */
	CONFIGURE_ANALYSIS_PROFILES,

	/** Feature to configure metric threshold configurations. */
	CONFIGURE_METRIC_THRESHOLD_CONFIGURATIONS,

	/** Feature to configure users. */
	CONFIGURE_USERS,

	/** Feature to configure groups. */
	CONFIGURE_GROUPS,

	/** Feature to configure (external) credentials. */
	CONFIGURE_EXTERNAL_CREDENTIALS,

	/** Feature to configure quality reports. */
	CONFIGURE_QUALITY_REPORTS,

	/** Feature to configure repositories. */
	CONFIGURE_REPOSITORIES
}
