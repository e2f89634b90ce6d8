package org.solmerio.engine.index.configuration.model;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The outermost visibility of a given option.
 */
@ExportToTypeScript
public enum EConfigVisibility {
	/**
	 * Declaration order fixes ordinal(), so inserting or reordering constants shifts every
	 * ordinal-based comparison.
	 */
	DEFAULT, ADVANCED, EXPERT, EXPERIMENTAL;

}
