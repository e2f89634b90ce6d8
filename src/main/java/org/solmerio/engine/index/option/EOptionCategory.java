package org.solmerio.engine.index.option;

/**
 * The category of an option.
 */
public enum EOptionCategory {

	/** Global server settings for general usage. */
	SERVER("Server Settings"),

	/** Git related settings. */
	GIT("Git"),

	/** Authentication related settings. */
	AUTH("Authentication"),

	/** Email-server related settings. */
	EMAIL("Email Server"),

	/** Threshold settings for metrics. */
	THRESHOLDS("Metric Thresholds"),

	/** SAP-related settings */
	SAP("SAP"),

	/** Simulink-related settings. */
	SIMULINK("Simulink"),

	/** GitHub integration related settings. */
	GITHUB("GitHub Integration"),

	/** AWS integration related settings. */
	AWS("AWS Integration"),

	/** Backup related settings. */
	BACKUP("Automatic Backup"),

	/** Server limits related settings. */
	LIMITS("Server Limits"),

	/** Settings used for reporting usage data */
	USAGE_DATA_REPORTING("Usage Data Reporting"),

	/** Settings used for monitoring Melnevo */
	MONITORING("Monitoring"),

	/** Settings used for registration of new users */
	REGISTRATION("User Registration"),

	/** Settings used for code reviews */
	CODE_REVIEW("Code Review"),

	/** Settings used for allowing outside tools to upload additional data */
	EXTERNAL_UPLOADS("External Uploads"),

	/**
	 * Settings used for defining project metadata (e.g., for benchmarking)
	 */
	BENCHMARK_METADATA("Benchmark Metadata"),

	/**
	 * Some other general setting. Use of this should be avoided since it is just
	 * there for setting defaults.
	 */
	OTHER("Other");

	/** The name. */
	private final String name;

	/** Constructor. */
	private EOptionCategory(String name) {
		// OptionDescriptor exports this name as the category and ordinal() as categoryIndex, so
		// reordering the constants changes the exported indices. OTHER is the fallback for option
		// classes without an Option annotation.
		this.name = name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}
}
