// Stand-in for the check framework's include replacement (the maker's language engine is not served).
package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorUsageInformation;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** The replacement of a resolved #include directive by the (preprocessed) tokens of the included file. */
public class PreprocessorIncludeTokenReplacement extends PreprocessorTokenReplacement {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the included file. */
	public final String uniformPathOfIncludedFile;

	/** Whether the code of the included file is visible (not a hidden element). */
	public final boolean includedFileIsVisible;

	/** Constructor. */
	public PreprocessorIncludeTokenReplacement(int originalTokensStartIndex, int originalTokensEndIndex,
			List<IToken> replacementTokens, PreprocessorUsageInformation usageInformation,
			String uniformPathOfIncludedFile, boolean includedFileIsVisible) {
		super(originalTokensStartIndex, originalTokensEndIndex, replacementTokens, null, usageInformation);
		this.uniformPathOfIncludedFile = uniformPathOfIncludedFile;
		this.includedFileIsVisible = includedFileIsVisible;
	}

	/** Returns the location of the replaced directive tokens in the file with the given uniform path. */
	public TextRegionLocation buildLocationForReplacedTokens(List<IToken> originalTokens, String uniformPath) {
		IToken first = originalTokens.get(originalTokensStartIndex);
		IToken last = originalTokens.get(originalTokensEndIndex - 1);
		int lastLine = last.getLineNumber() + (int) last.getText().chars().filter(c -> c == '\n').count();
		return new TextRegionLocation(uniformPath, first.getOffset(), last.getEndOffset(), first.getLineNumber() + 1,
				lastLine + 1);
	}
}
