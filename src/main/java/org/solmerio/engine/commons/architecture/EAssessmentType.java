package org.solmerio.engine.commons.architecture;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** The type of the violation that results from the assessment. */
@ExportToTypeScript
@IndexValueClass
public enum EAssessmentType {

	/** The assessment is valid, so accepted and no violation is created. */
	VALID,

	/** The assessment is invalid, so defines a violation. */
	INVALID,

	/** The assessment is unnecessary, so marks a unnecessary but well assessed type. */
	UNNECESSARY

}
