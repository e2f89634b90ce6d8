package org.solmerio.engine.index.analysis.naming;

/**
 * Classes of tokens for which separate naming conventions can be defined in
 * {@link NamingConventionAnalyzer}.
 */
public enum ENamingConventionTokenClass {
	/** Used for modules */
	MODULES,

	/** Used for types */
	TYPES,

	/** Used for methods */
	METHODS,

	/** Used for method parameters */
	METHOD_PARAMETERS,

	/** Used for attributes */
	ATTRIBUTES,

	/** Used for global variables */
	GLOBAL_VARIABLES,

	/** Used for local variables */
	LOCAL_VARIABLES,

	/** Used for constants */
	CONSTANTS,

	/** Used for functional components e.g. react components */
	FUNCTIONAL_COMPONENTS,
}
