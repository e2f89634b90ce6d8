// Stand-in for the check framework's preprocessor factory (the maker's language engine is not served).
package eu.galriro.check.framework.preprocessor;

import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
import eu.galriro.check.framework.preprocessor.iec61131.Iec61131Preprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.Optional;

/** Creates preprocessors that work on a single file (includes are not resolved). */
public class PreprocessorFactory {

	/** Returns the local preprocessor of the language, if it has one. */
	public static Optional<IPreprocessor> createLocalPreprocessor(ELanguage language) {
		if (LanguageGroups.C_AND_DERIVATIVES.contains(language)) {
			return Optional.of(new CPreprocessor(new ParsedMacroProvider(), true, true));
		}
		if (language == ELanguage.ABAP) {
			return Optional.of(new AbapPreprocessor());
		}
		if (language == ELanguage.IEC61131) {
			return Optional.of(new Iec61131Preprocessor());
		}
		return Optional.empty();
	}
}
