// Stand-in for the check framework's preprocessor token replacement (the maker's language engine is not served).
package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorUsageInformation;
import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the original tokens from start (inclusive) to end (exclusive) by other tokens: the expansion of a macro,
 * nothing for a directive or an inactive conditional branch.
 */
public class PreprocessorTokenReplacement implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Index of the first replaced original token. */
	public final int originalTokensStartIndex;

	/** Index after the last replaced original token. */
	public final int originalTokensEndIndex;

	/** The error met while preprocessing the replaced tokens, or null. */
	public final String errorMessage;

	/** The macros and includes the replacement depends on. */
	public final PreprocessorUsageInformation preprocessorUsageInformation;

	private final ArrayList<IToken> replacementTokens;

	/** Constructor. */
	public PreprocessorTokenReplacement(int originalTokensStartIndex, int originalTokensEndIndex,
			List<IToken> replacementTokens, String errorMessage,
			PreprocessorUsageInformation preprocessorUsageInformation) {
		this.originalTokensStartIndex = originalTokensStartIndex;
		this.originalTokensEndIndex = originalTokensEndIndex;
		this.replacementTokens = new ArrayList<>(replacementTokens);
		this.errorMessage = errorMessage;
		this.preprocessorUsageInformation = preprocessorUsageInformation;
	}

	/** Returns the tokens that take the place of the original ones. */
	public List<IToken> getReplacementTokens() {
		return replacementTokens;
	}
}
