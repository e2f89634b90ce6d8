// Stand-in for the check framework's language groups (the maker's language engine is not served).
package eu.galriro.check.framework.scanner;

import java.util.EnumSet;

/** Groups of related languages. */
public class LanguageGroups {

	/** C and C++. */
	public static final EnumSet<ELanguage> C_AND_CPP = EnumSet.of(ELanguage.C, ELanguage.CPP);

	/** C and the languages derived from it that share its preprocessor. */
	public static final EnumSet<ELanguage> C_AND_DERIVATIVES = EnumSet.of(ELanguage.C, ELanguage.CPP,
			ELanguage.CPP_MS_CLI, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.OPEN_CL);
}
