package com.melnevo.index.metrics.assessment;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** The direction of a metric's value since the baseline, judged by its threshold. */
@ExportToTypeScript
@IndexValueClass
public enum ETrend {

	/** The value changed for the better. */
	POSITIVE,

	/** The value changed for the worse. */
	NEGATIVE,

	/** The value did not change. */
	UNCHANGED,

	/** No trend: no baseline value, or the value can't be compared. */
	NA
}
