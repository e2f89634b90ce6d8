package org.solmerio.engine.core.configuration;

/**
 * Feature toggles. A toggle is enabled by the system property {@code com.melnevo.<name>=true},
 * where the name is the lower-case constant name without a leading {@code enable_}, e.g.
 * {@code -Dcom.melnevo.log_performance_details=true} for {@link #ENABLE_LOG_PERFORMANCE_DETAILS}.
 */
public enum EFeatureToggle {

	/** No toggle: used as "always" in annotations. Never enabled. */
	NONE,

	/** Mode of the public cloud offering. */
	MELNEVO_IO_MODE,

	/** Regularly removes orphaned entries from the project databases. */
	CLEANUP_ORPHANED_DATABASE_ENTIRES,

	/** Hides patch versions from users that may not view the system status. */
	DISABLE_VERSION_DISPLAY,

	/** Enables audit features. */
	AUDIT_FEATURES,

	/** Does not re-parse C/C++ files when an included header changes. */
	CPP_DISABLE_REPARSE_ON_HEADER_CHANGE,

	/** Enables the Roslyn analyzer executor. */
	ENABLE_RAEX,

	/** Development mode. */
	ENABLE_DEV_MODE,

	/** Keeps worker logs at full length. */
	DISABLE_WORKER_LOG_TRUNCATION,

	/** Logs debug information about overlapping stores in the scheduler. */
	ENABLE_SCHEDULER_STORE_OVERLAP_DEBUG,

	/** Keeps connectors running that are considered dead. */
	DISABLE_DEAD_CONNECTOR_CHECK,

	/** Records detailed trigger performance data. */
	ENABLE_LOG_PERFORMANCE_DETAILS,

	/** Records detailed scheduler performance data. */
	ENABLE_LOG_SCHEDULER_PERFORMANCE_DETAILS,

	/** Serves the web UI without the webpack dev server in development mode. */
	DISABLE_WEBPACK_MODE,

	/** Disables the persistence maintenance trigger. */
	DISABLE_PERSISTENCE_MAINTENANCE_TRIGGER,

	/** Shows no gravatar images. */
	DISABLE_GRAVATAR,

	/** Does not count class attributes as coverable statements. */
	SKIP_CLASS_ATTRIBUTES_FOR_COVERAGE;

	private static final String PROPERTY_PREFIX = "com.melnevo.";

	private static final String ENABLE_PREFIX = "enable_";

	/** Returns the system property that enables this toggle. */
	private String getPropertyName() {
		String name = name().toLowerCase();
		if (name.startsWith(ENABLE_PREFIX)) {
			name = name.substring(ENABLE_PREFIX.length());
		}
		return PROPERTY_PREFIX + name;
	}

	/** Returns whether the toggle is enabled. The property is read on every call. */
	public boolean isEnabled() {
		return this != NONE && Boolean.getBoolean(getPropertyName());
	}
}
