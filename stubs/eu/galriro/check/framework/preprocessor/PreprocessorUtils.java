// Stand-in for the check framework's preprocessor utilities (the maker's language engine is not served).
package eu.galriro.check.framework.preprocessor;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Utility methods for preprocessing. */
public class PreprocessorUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The largest number of tokens a preprocessed file may have. */
	public static final int TOKEN_NUMBER_LIMIT = 2_000_000;

	/** Whether the language has a preprocessor. */
	public static boolean hasPreprocessor(ELanguage language) {
		return LanguageGroups.C_AND_DERIVATIVES.contains(language) || language == ELanguage.ABAP
				|| language == ELanguage.IEC61131;
	}

	/** Clears the (modifiable) token list if it exceeds {@link #TOKEN_NUMBER_LIMIT}; returns whether it did. */
	public static boolean clearIfTokenNumberLimitExceeded(List<IToken> tokens, String uniformPath) {
		if (tokens.size() <= TOKEN_NUMBER_LIMIT) {
			return false;
		}
		LOGGER.warn("Preprocessing of " + uniformPath + " yields " + tokens.size() + " tokens, more than "
				+ TOKEN_NUMBER_LIMIT + ": the file is treated as empty.");
		tokens.clear();
		return true;
	}
}
