// Stand-in for the check framework's C++ check utilities (the maker's language engine is not served).
package eu.galriro.check.framework.util.cpp;

import java.util.Map;
import java.util.Set;

/** Utilities for checks on C++ code. */
public class CppCheckUtils {

	/**
	 * Types that user code may specialize, by namespace: the standard library allows specializations of these
	 * templates for user types, so they are not reported as definitions in a foreign namespace.
	 */
	public static final Map<String, Set<String>> ALLOWED_SPECIALIZATIONS_BY_NAMESPACE = Map.of("std",
			Set.of("hash", "less", "equal_to", "greater", "swap", "numeric_limits", "char_traits", "iterator_traits",
					"tuple_size", "tuple_element", "formatter", "common_type", "is_error_code_enum",
					"is_error_condition_enum", "default_delete", "owner_less", "pointer_traits", "allocator_traits"));
}
