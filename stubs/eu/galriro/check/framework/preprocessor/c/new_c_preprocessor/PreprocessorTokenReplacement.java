// Stand-in for the check framework's token replacement of its newer C preprocessor (maker's engine, not served).
package eu.galriro.check.framework.preprocessor.c.new_c_preprocessor;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorUsageInformation;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/** A token replacement computed by {@link NewCPreprocessor}. */
public class PreprocessorTokenReplacement
		extends eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public PreprocessorTokenReplacement(int originalTokensStartIndex, int originalTokensEndIndex,
			List<IToken> replacementTokens, String errorMessage, PreprocessorUsageInformation usageInformation) {
		super(originalTokensStartIndex, originalTokensEndIndex, replacementTokens, errorMessage, usageInformation);
	}
}
