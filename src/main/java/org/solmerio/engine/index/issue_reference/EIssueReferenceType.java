package org.solmerio.engine.index.issue_reference;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The kind of item an {@link IssueReference} in a text points to. */
@ExportToTypeScript
public enum EIssueReferenceType {

	/** An issue of an issue tracker. */
	ISSUE,

	/** A specification item of a requirements management tool. */
	SPEC_ITEM
}
