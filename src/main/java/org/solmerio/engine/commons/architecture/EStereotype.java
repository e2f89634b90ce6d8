package org.solmerio.engine.commons.architecture;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * This enum contains valid values for the stereotype in a component declaration.
 */
@ExportToTypeScript
@IndexValueClass
public enum EStereotype {

	/** This is the default value for all components. */
	NONE,

	/**
	 * The component can only be accessed by the parent of this one. The given types for this component define the
	 * access points, since they can be used from other directories. Every access from other components is a violation.
	 */
	COMPONENT_PUBLIC,

	/**
	 * The component can be accessed by all other components. This can be an issue, because any change in this
	 * component can effect many other components. The given types for this component define the access points, since
	 * they can be used from other directories.
	 */
	PUBLIC
}
