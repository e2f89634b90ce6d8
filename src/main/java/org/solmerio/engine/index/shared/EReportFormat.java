package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Formats of external analysis reports that are read from repositories or uploads. */
@ExportToTypeScript
public enum EReportFormat {

	/** A compilation database (<code>compile_commands.json</code>) describing how files are compiled. */
	COMPILATION_DATABASE("Compilation Database", false, false, false),

	/** Findings of the SAP Code Inspector. */
	SAP_CODE_INSPECTOR("SAP Code Inspector", true, false, false),

	/** Coverage of ABAP code measured by SAP (SCOV). */
	SAP_COVERAGE("SAP Coverage", true, true, false);

	/** The name shown to users. */
	private final String readableName;

	/** Whether reports of this format may be uploaded (a compilation database is read with the code). */
	private final boolean allowedForUpload;

	/** Whether reports of this format contain coverage. */
	private final boolean coverage;

	/** Whether reports of this format contain test executions. */
	private final boolean testExecutions;

	EReportFormat(String readableName, boolean allowedForUpload, boolean coverage, boolean testExecutions) {
		this.readableName = readableName;
		this.allowedForUpload = allowedForUpload;
		this.coverage = coverage;
		this.testExecutions = testExecutions;
	}

	/** @see #readableName */
	public String getReadableName() {
		return readableName;
	}

	/** @see #allowedForUpload */
	public boolean isAllowedForUpload() {
		return allowedForUpload;
	}

	/** @see #coverage */
	public boolean containsCoverage() {
		return coverage;
	}

	/** @see #testExecutions */
	public boolean containsTestExecutions() {
		return testExecutions;
	}
}
