package org.solmerio.engine.commons.architecture;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** The type of a dependency policy between two components of an architecture. */
@ExportToTypeScript
@IndexValueClass
public enum EPolicyType {

	/** Dependencies along the policy are allowed. */
	ALLOW,

	/** Dependencies along the policy are forbidden and are violations. */
	DENY,

	/** Dependencies along the policy are tolerated: they are no violations, but remain visible. */
	TOLERATE
}
