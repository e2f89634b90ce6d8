package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Enumeration of different properties that metrics can have. */
@ExportToTypeScript
public enum EMetricProperty {
	/** Indicates that the metric represents a size (versus a count or sum, for example). */
	SIZE_METRIC,
	/** Indicates that the metric represents a ratio (can be a value between zero and one, or a percentage). */
	RATIO_METRIC,
	/** Whether the metric should be hidden in the user interface. */
	HIDDEN,
	/**
	 * Low metric values are bad. This can be selected to, for example, invert assessment colors. Note, however, that
	 * coverage metrics are always treated the other way round!
	 */
	LOW_IS_BAD,
	/**
	 * The metric is considered quality neutral and will thus never yield red or yellow, only green or white. This
	 * property is incompatible with {@link #LOW_IS_BAD}.
	 */
	QUALITY_NEUTRAL,
	/** Indicates that changes to the metric value should be architecturally reviewed. */
	ARCHITECTURE_RELEVANT,
	/**
	 * Whether zero assessable findings are to be considered neutral. If {@code true} the assessment is reported
	 * {@link EAssessment#NONE}. Examples for such metrics are <em>Clone Coverage</em> in projects with no (duplicated)
	 * code or <em>Rejected Commits</em> in branches where no commits were made.
	 */
	EMPTY_ASSESSMENT_IS_NEUTRAL
}
