// Stand-in for the check framework's tool check option types (the maker's language engine is not served).
package eu.galriro.check.framework.core.option;

import java.util.Locale;

/** The types of values of check options. */
public enum EToolCheckOptionType {

	/** A single line of text. */
	STRING,

	/** Text of several lines. */
	MULTILINE_STRING,

	/** A list of strings. */
	STRING_LIST,

	/** true or false. */
	BOOLEAN,

	/** An integer. */
	INTEGER,

	/** A JSON document. */
	JSON;

	/** Returns the name of the type as written in option files, e.g. "multiline_string". */
	public String getTypeName() {
		return name().toLowerCase(Locale.ROOT);
	}

	/** Returns the type with the given type name (or constant name). */
	public static EToolCheckOptionType fromTypeName(String typeName) {
		return valueOf(typeName.strip().toUpperCase(Locale.ROOT));
	}
}
