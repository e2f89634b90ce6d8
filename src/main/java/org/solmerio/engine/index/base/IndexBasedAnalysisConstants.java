package org.solmerio.engine.index.base;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import eu.galriro.check.framework.scanner.ELanguage;

/** Constants and helpers shared by the index-based analyses. */
public class IndexBasedAnalysisConstants {

	/** The languages of natural-language items (requirements, issues, tests), which are not code. */
	public static final Set<ELanguage> NON_CODE_LANGUAGES = EnumSet.of(ELanguage.NL_REQUIREMENTS,
			ELanguage.NL_ISSUES, ELanguage.NL_TESTS);

	/** Returns whether any of the given languages is a code language. */
	public static boolean containsCodeLanguage(Collection<ELanguage> languages) {
		return languages.stream().anyMatch(language -> !NON_CODE_LANGUAGES.contains(language));
	}
}
