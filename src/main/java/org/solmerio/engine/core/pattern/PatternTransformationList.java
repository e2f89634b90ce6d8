package org.solmerio.engine.core.pattern;

import java.util.ArrayList;

import org.solmerio.lib.commons.string.RegexReplacement;

/**
 * An ordered list of regex replacements that are applied one after the other.
 */
public class PatternTransformationList extends ArrayList<RegexReplacement> {

	private static final long serialVersionUID = 1L;

	/** Applies every replacement in list order to the string, each to the result of the previous. */
	public String applyTransformation(String string) {
		String result = string;
		for (RegexReplacement replacement : this) {
			result = replacement.getPattern().matcher(result).replaceAll(replacement.getReplacement());
		}
		return result;
	}
}
