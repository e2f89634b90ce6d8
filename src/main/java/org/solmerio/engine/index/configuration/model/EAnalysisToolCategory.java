package org.solmerio.engine.index.configuration.model;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * List of all possible {@link EAnalysisTool} categories
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public enum EAnalysisToolCategory {

	/** All tools living directly within the Dashboard */
	INTERNAL("Built-in tools"),
	/**
	 * All tools that process external analysis results based on the source code.
	 */
	STATIC_SOURCE_CODE_ANALYSIS("Static analysis (source code based)"),
	/** Compiler warnings. */
	COMPILER_WARNINGS("Compiler Warnings"),
	/**
	 * All tools that process external analysis results based on byte code.
	 */
	STATIC_BYTE_CODE_ANALYSIS("Static analysis (byte-code code based)"),
	/** All tools that process external test coverage reports. */
	TEST_COVERAGE("Test coverage");

	/**
	 * This is the display label only. It can differ widely from the constant name; INTERNAL, for
	 * example, shows as "Built-in tools".
	 */
	private final String name;

	private EAnalysisToolCategory(String name) {
		this.name = name;
	}

	/** The human readable name used e.g. in UI headers. */
	public String getName() {
		return name;
	}
}
