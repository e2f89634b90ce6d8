package com.melnevo.index.testgap;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The states of a method in a test gap analysis. */
@ExportToTypeScript
public enum ETestGapState {

	/** The method did not change since the baseline. */
	UNCHANGED("unchanged"),

	/** The method was added or changed since the baseline and was tested after its latest change. */
	TESTED_CHURN("tested"),

	/** The method was added since the baseline and was not tested since. */
	UNTESTED_ADDITION("untested addition"),

	/** The method was changed since the baseline and was not tested after its latest change. */
	UNTESTED_CHANGE("untested change"),

	/** The method was executed (execution-only analysis, changes do not count). */
	EXECUTED("executed"),

	/** The method was not executed (execution-only analysis). */
	NOT_EXECUTED("not executed");

	/** The description shown to users, e.g. in exports. */
	private final String shortDescription;

	ETestGapState(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	/** @see #shortDescription */
	public String getShortDescription() {
		return shortDescription;
	}

	/** Whether the state is a test gap, i.e. an untested addition or change. */
	public boolean isTestGap() {
		return this == UNTESTED_ADDITION || this == UNTESTED_CHANGE;
	}
}
