package org.solmerio.engine.index.configuration.instance;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Option for evaluating thresholds.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EThresholdEvaluationOption {
	/** Under this option, if at least one threshold is violated, the metric value is assessed as red */
	ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED
}
