package org.solmerio.engine.index.shared.element_details;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.predicate.PredicateUtils;

/**
 * Stores macro definitions.
 */
public class DefinitionsDetail extends TokenElementDetailBase {

	/** Serialization ID. */
	private static final long serialVersionUID = 1L;

	/** Checks, if the macro definition is a function macro definition. */
	private static final Predicate<Map.Entry<String, String>> IS_FUNCTION_MACRO_DEFINITION = e -> e.getValue().length() >
			e.getKey().length() && e.getValue().charAt(e.getKey().length()) == '(';

	/** The macro definitions, mapped from name to value. */
	private final Map<String, String> definitions = new HashMap<>();

	/** Adds a new macro definition. */
	public void addDefinition(String name, String value) {
		// A repeated name replaces the earlier value.
		definitions.put(name, value);
	}

	/** Returns the macro definitions. */
	public Map<String, String> getDefinitions() {
		// Returns the live map, so changes by callers alter this detail.
		return definitions;
	}

	/**
	 * Returns only the non-function definitions of the stored macro definitions.
	 */
	public Map<String, String> getNonFunctionDefinitions() {
		// A definition counts as a function macro when the character right after the name's length
		// is '('. For example, name "MAX" and value "MAX(a,b)" count; value "1" does not. Returns
		// a new map on each call.
		return definitions.entrySet().stream().filter(PredicateUtils.not(IS_FUNCTION_MACRO_DEFINITION)).collect(
				Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}
}
