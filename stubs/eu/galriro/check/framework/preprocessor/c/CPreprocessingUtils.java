// Stand-in for the check framework's C preprocessing utilities (the maker's language engine is not served).
package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Utility methods for C preprocessing. */
public class CPreprocessingUtils {

	/** Applies the (non-overlapping) replacements to the tokens and returns the resulting token list. */
	public static List<IToken> applyReplacements(List<? extends PreprocessorTokenReplacement> replacements,
			List<IToken> tokens) {
		List<PreprocessorTokenReplacement> sorted = new ArrayList<>(replacements);
		sorted.sort(Comparator.comparingInt(replacement -> replacement.originalTokensStartIndex));
		List<IToken> result = new ArrayList<>();
		int next = 0;
		for (PreprocessorTokenReplacement replacement : sorted) {
			if (replacement.originalTokensStartIndex < next) {
				continue;
			}
			result.addAll(tokens.subList(next, Math.min(replacement.originalTokensStartIndex, tokens.size())));
			result.addAll(replacement.getReplacementTokens());
			next = Math.min(replacement.originalTokensEndIndex, tokens.size());
		}
		result.addAll(tokens.subList(next, tokens.size()));
		return result;
	}

	/** Returns the spaces that pad the string to the given length (none if it is as long already). */
	public static String getFillerSpaces(String string, int length) {
		return " ".repeat(Math.max(0, length - string.length()));
	}

	/** Removes backslash-newline line continuations. */
	public static String replaceLineContinuationChars(String text) {
		return text.replaceAll("\\\\\\r?\\n", " ");
	}

	/** Scans the content of a macro or directive; comments are left out. */
	public static List<IToken> scanMacroContent(String content, ELanguage language) {
		List<IToken> tokens = new ArrayList<>();
		for (IToken token : ScannerUtils.getTokens(replaceLineContinuationChars(content), language, null, false)) {
			if (token.getType().getTokenClass() != ETokenClass.COMMENT) {
				tokens.add(token);
			}
		}
		return tokens;
	}
}
