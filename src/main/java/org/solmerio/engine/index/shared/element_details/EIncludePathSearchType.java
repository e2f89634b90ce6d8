package org.solmerio.engine.index.shared.element_details;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * This enum is used to get the search type for include paths. It does not mimick the functionality of the include path,
 * but just contains the identifiers.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
// SUPPRESS CHECKSTYLE JavaNCSS
public enum EIncludePathSearchType {
	/** -I option of gcc */
	I_GCC("-I"),
	/** /I option of msvc */
	I_MSVC("/I"),
	/** -iquote option of gcc */
	IQUOTE("-iquote"),
	/** -isystem option of gcc and clang */
	ISYSTEM("-isystem"),
	/** -idirafter option of gcc and clang */
	IDIRAFTER("-idirafter"),
	/** -isysroot option of gcc */
	ISYSROOT("-isysroot"),
	/** --sysroot option of gcc and clang */
	MINUS_MINUS_SYSROOT("--sysroot");

	/** Lookup for option value -> type. */
	private static final Map<String, EIncludePathSearchType> OPTION_VALUES_TO_TYPE;

	static {
		// Each option string is distinct, so no constant overwrites another in this map.
		Map<String, EIncludePathSearchType> elements = new HashMap<>();
		for (EIncludePathSearchType includeSearchType : EIncludePathSearchType.values()) {
			elements.put(includeSearchType.optionValue, includeSearchType);
		}
		// The map is built once and is read-only afterwards.
		OPTION_VALUES_TO_TYPE = Collections.unmodifiableMap(elements);
	}

	/**
	 * The field and the constructor parameter share this name, so JSON reads and writes the same
	 * property.
	 */
	private static final String OPTION_VALUE_PROPERTY = "optionValue";

	/**
	 * The command line option string as it appears in a compiler command, e.g. "-I".
	 */
	@JsonProperty(OPTION_VALUE_PROPERTY)
	private final String optionValue;

	/**
	 * Returns the {@link EIncludePathSearchType} for the given raw argument string (e.g. {@code -I/var/path/foo}).
	 * Returns an empty Optional if the argument does not refer to a known include path search type.
	 */
	public static Optional<EIncludePathSearchType> typeOf(String argument) {
		// This is a case-sensitive prefix match, so "-I/var/path/foo" gives I_GCC, while "-L/lib"
		// and "-i/x" give empty. No option string is a prefix of another, so at most one entry
		// matches and the map's iteration order does not matter. A null argument throws.
		for (Map.Entry<String, EIncludePathSearchType> entry : OPTION_VALUES_TO_TYPE.entrySet()) {
			if (argument.startsWith(entry.getKey())) {
				return Optional.of(entry.getValue());
			}
		}
		return Optional.empty();
	}

	/** Constructor. */
	private EIncludePathSearchType(@JsonProperty(OPTION_VALUE_PROPERTY) String optionValue) {
		this.optionValue = optionValue;
	}

	/** @see #optionValue */
	public String getOptionString() {
		// This returns the same string that is serialized as the optionValue JSON property.
		return optionValue;
	}

}
