package org.solmerio.engine.service.findings;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The operations on the finding blacklist. */
@ExportToTypeScript
public enum EFindingBlacklistOperation {

	/** Adds findings to the blacklist. */
	ADD,

	/** Removes findings from the blacklist. */
	REMOVE
}
