package org.solmerio.lib.commons.xml;

import java.util.Locale;

/**
 * Resolves the constants of an enumeration to XML names: the XML name of a constant is its lowercase name, e.g.
 * "company" for COMPANY.
 *
 * @param <T>
 *            the enumeration
 */
public class LowercaseResolver<T extends Enum<T>> {

	/** Constructor. The class fixes the enumeration resolved. */
	public LowercaseResolver(@SuppressWarnings("unused") Class<T> enumClass) {
		// nothing to store, the names are derived from the constants
	}

	/** Returns the XML name of the given constant. */
	public String resolveToName(T constant) {
		return constant.name().toLowerCase(Locale.ROOT);
	}
}
