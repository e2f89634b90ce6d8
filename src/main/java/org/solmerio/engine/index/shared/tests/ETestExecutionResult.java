package org.solmerio.engine.index.shared.tests;

import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The results of a test execution. */
@ExportToTypeScript
public enum ETestExecutionResult {

	/** The test passed. */
	PASSED,

	/** The test was ignored (disabled). */
	IGNORED,

	/** The test was skipped (e.g. an assumption failed). */
	SKIPPED,

	/** An assertion of the test failed. */
	FAILURE,

	/** The test ended with an unexpected error. */
	ERROR;

	/** Returns the name shown to users, e.g. in queries: the lower-case constant name. */
	public String getReadableName() {
		return name().toLowerCase();
	}

	/** Returns the readable names of all results. */
	public static List<String> getReadableNames() {
		return Arrays.stream(values()).map(ETestExecutionResult::getReadableName).toList();
	}
}
