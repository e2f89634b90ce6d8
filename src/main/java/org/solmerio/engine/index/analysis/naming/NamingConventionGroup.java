package org.solmerio.engine.index.analysis.naming;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The naming convention of a class of names in a language: the finding group
 * for violations and the default pattern names must match.
 */
public record NamingConventionGroup(ELanguage language, ENamingConventionTokenClass tokenClass) {

	/** The finding category of naming convention violations. */
	public static final String FINDING_CATEGORY = "Naming";

	/** Creates the group. */
	public static NamingConventionGroup create(ELanguage language, ENamingConventionTokenClass tokenClass) {
		return new NamingConventionGroup(language, tokenClass);
	}

	/** Returns the finding group, e.g. "Method Naming". */
	public String getFindingGroup() {
		String name = tokenClass.name().toLowerCase(Locale.ROOT).replace('_', ' ');
		StringBuilder readable = new StringBuilder();
		for (String word : name.split(" ")) {
			readable.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)).append(' ');
		}
		return readable.append("Naming").toString();
	}

	/**
	 * Returns the default pattern: upper camel case for types and components,
	 * upper snake case for constants, lower camel case otherwise (upper for C#
	 * methods); C, C++ and MATLAB also allow snake case.
	 */
	public Pattern getDefaultPattern() {
		boolean snakeCaseAllowed = LanguageGroups.C_AND_CPP.contains(language) || language == ELanguage.MATLAB;
		String lower = snakeCaseAllowed ? "[a-z][A-Za-z0-9_]*" : "[a-z][A-Za-z0-9]*";
		String upper = "[A-Z][A-Za-z0-9]*";
		return Pattern.compile(switch (tokenClass) {
		case TYPES, FUNCTIONAL_COMPONENTS -> upper;
		case CONSTANTS -> "[A-Z][A-Z0-9_]*";
		case METHODS -> language == ELanguage.CS ? upper : lower;
		case ATTRIBUTES -> snakeCaseAllowed ? "(m_)?" + lower : "_?" + lower;
		case GLOBAL_VARIABLES -> "(g_)?" + lower;
		case MODULES -> "[a-z][a-z0-9_]*";
		default -> lower;
		});
	}
}
