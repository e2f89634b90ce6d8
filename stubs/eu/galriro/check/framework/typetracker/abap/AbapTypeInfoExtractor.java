// Stand-in for the check framework's ABAP type information (the maker's language engine is not served).
package eu.galriro.check.framework.typetracker.abap;

import java.util.Set;

/** Type information of ABAP code. */
public class AbapTypeInfoExtractor {

	/** The subtypes of ABAP statements that declare variables. */
	public static final Set<String> VARIABLE_DECLARATION_SUBTYPES = Set.of("data", "class-data", "statics",
			"constants", "field-symbols", "parameters", "select-options", "ranges", "tables");
}
