package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** The purpose for which a report was recorded. */
@ExportToTypeScript
@IndexValueClass
public enum EReportContentType {
	/** The report contains findings (code analysis, test or tool errors). */
	FINDINGS,
	/** The report contains coverage data and optionally also test executions. */
	COVERAGE,
	/** The report contains test executions. */
	TEST_EXECUTIONS,
	/** The report contains some other data, usually for custom analysis. */
	OTHER
}
