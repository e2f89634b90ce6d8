package org.solmerio.engine.index.resource;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Extended resource types that can be assigned to files.
 */
@ExportToTypeScript
@IndexValueClass
public enum EExtendedResourceType {

	/** File is excluded from content analysis. */
	CONTENT_EXCLUDED,

	/** Source is marked as test code. */
	TEST_CODE,

	/** File is a Simulink model. */
	SIMULINK_MODEL,

	/**
	 * File is a Simulink data dictionary.
	 */
	SIMULINK_DATA_DICTIONARY;

}
