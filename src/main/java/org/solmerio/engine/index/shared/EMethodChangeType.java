package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Enumeration of the different change types for a method. */
@ExportToTypeScript
@IndexValueClass
public enum EMethodChangeType {
	/** No direct or indirect modification within the last X days. */
	UNCHANGED,
	/** New method that was not present upstream. */
	ADDED,
	/** Method contains a direct change. */
	MODIFIED,
	/** Indirect modification within the last X days. */
	HISTORY_ON_BRANCH,
	/** Direct or indirect modification within the last X days and test coverage associated. */
	TESTED,
	/** Tested method that does not have a relation to the repository. Will map to the one for UNCHANGED code. */
	UNKNOWN
}
