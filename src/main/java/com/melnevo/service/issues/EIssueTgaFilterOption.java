package com.melnevo.service.issues;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Filters issues by their test gap data. */
@ExportToTypeScript
public enum EIssueTgaFilterOption {

	/** All issues. */
	ALL,

	/** Only issues with changed methods. */
	ONLY_WITH_CHANGES,

	/** Only issues with test gaps. */
	ONLY_WITH_TEST_GAPS
}
