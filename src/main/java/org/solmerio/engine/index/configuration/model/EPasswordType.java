package org.solmerio.engine.index.configuration.model;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Enum constants to represent the password supported types for certain connector configurations.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
enum EPasswordType {
	/** Password as in username and password */
	PASSWORD,
	/** Personal access token (PAT) */
	ACCESS_TOKEN,
	/** Use a resource that either contains username and password or access token. */
	BOTH;

}
