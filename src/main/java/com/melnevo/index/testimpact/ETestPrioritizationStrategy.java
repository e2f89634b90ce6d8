package com.melnevo.index.testimpact;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The strategies for ordering the tests to run. */
@ExportToTypeScript
public enum ETestPrioritizationStrategy {

	/** Keeps the tests in the order they were found. */
	NONE,

	/** Orders the tests randomly. */
	FULLY_RANDOM,

	/** Puts the impacted tests first, each group in random order. */
	RANDOM_BUT_IMPACTED_FIRST,

	/** Orders by the changed methods covered additionally per time, based on all methods each test covers. */
	ADDITIONAL_COVERAGE_PER_TIME,

	/**
	 * Orders by the changed methods covered additionally per time, based on the changed methods each test is known
	 * to cover, which needs no further coverage to be loaded.
	 */
	CHEAP_ADDITIONAL_COVERAGE_PER_TIME
}
