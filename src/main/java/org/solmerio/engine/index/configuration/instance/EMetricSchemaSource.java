package org.solmerio.engine.index.configuration.instance;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;

/** Enumeration of metric types for configuring where a metric comes from. */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EMetricSchemaSource {

	/** Metrics for source code (i.e. main code) */
	CODE_METRICS(EType.CODE, ""),

	/** Metrics for resources that are not part of the code base */
	NON_CODE_METRICS(EType.NON_CODE),

	/** Metrics for test-code (e.g. test classes) */
	TEST_IMPLEMENTATION_METRICS(EType.TEST_IMPLEMENTATION),

	/** Metrics for test-execution results */
	TEST_EXECUTION_METRICS(EType.TEST_EXECUTION),

	/** Metrics for test-query results */
	TEST_QUERY_METRICS(EType.TEST_QUERY),

	/** Metrics that are based on or contain issues */
	ISSUE_METRICS(EType.ISSUE_QUERY),

	/** Metrics that are based on or contain specification items */
	SPEC_ITEM_METRICS(EType.SPEC_ITEM_QUERY),
	/**
	 * The lone semicolon ends the constant list, so new constants can be added above it with a
	 * trailing comma.
	 */
	;

	/**
	 * The corresponding path type for this way of arranging metrics. Note that
	 * there may exist several enum values with the same value if sub-structures
	 * of this type of metrics exist.
	 */
	private final EType pathType;

	/** The path prefix for metrics of this type. */
	private final String pathPrefix;

	/** Initialize with path type */
	private EMetricSchemaSource(EType pathType) {
		// Every source except CODE_METRICS takes its prefix from the path type.
		this(pathType, pathType.getPrefix());
	}

	/** Initialize with path type and custom prefix */
	private EMetricSchemaSource(EType pathType, String prefix) {
		this.pathType = pathType;
		this.pathPrefix = prefix;
	}

	/** Return the path type. */
	public EType getPathType() {
		return pathType;
	}

	/** Return the path prefix. */
	public String getPathPrefix() {
		return pathPrefix;
	}

	/**
	 * Returns whether the given sub path is valid for this metric schema source. An empty prefix accepts any sub
	 * path; otherwise a null or empty sub path is invalid.
	 */
	public boolean isSubPathValid(String subPath) {
		// CODE_METRICS has an empty prefix, so it accepts any sub path, including null.
		if (pathPrefix.isEmpty()) {
			return true;
		}
		if (StringUtils.isEmpty(subPath)) {
			return false;
		}
		return subPath.startsWith(pathPrefix);
	}


	/**
	 * Returns the metric schema source whose prefix the given subPath starts with. If none matches, the default
	 * CODE_METRICS type is returned.
	 */
	public static EMetricSchemaSource determineFromSubPath(@NonNull String subPath) {
		for (EMetricSchemaSource metricSchemaSource : values()) {
			// CODE_METRICS is skipped because its empty prefix matches every path. The first match
			// in declaration order wins, so the order of the constants matters if prefixes
			// overlap.
			if (metricSchemaSource != CODE_METRICS && subPath.startsWith(metricSchemaSource.getPathPrefix())) {
				return metricSchemaSource;
			}
		}

		// Reached also for an empty sub path unless another source has an empty prefix.
		return CODE_METRICS;
	}
}
