package org.solmerio.engine.architecture.format;

/** The kinds of code mappings of an architecture component. */
public enum ECodeMappingType {

	/** Types matching the pattern belong to the component. */
	INCLUDE,

	/** Types matching the pattern do not belong to the component. */
	EXCLUDE,

	/** The types of the named component do not belong to the component. */
	EXCLUDE_COMPONENT
}
