package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The kinds of change a commit of the repository log brings. */
@ExportToTypeScript
public enum ECommitType {

	/** A commit changing code. */
	CODE_COMMIT("Code Commit"),

	/** A commit changing an architecture. */
	ARCHITECTURE_CHANGE("Architecture Change"),

	/** An upload of external analysis results. */
	EXTERNAL_ANALYSIS("External Analysis");

	/** Name shown to users. */
	public final String readableName;

	ECommitType(String readableName) {
		this.readableName = readableName;
	}
}
