// Stand-in for the check framework's pretty printer (maker's engine, not served): re-indents C-like code by braces.
package eu.galriro.check.framework.shallowparser.prettyprint;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import java.util.List;

/** Formats code of C-like languages: one statement per line, indented by brace nesting. */
public class PrettyPrinter {

	/** Returns the formatted code; throws if the language has no brace structure. */
	public static String format(String code, ELanguage language, String uniformPath) throws ShallowParserException {
		if (!ShallowParserFactory.supportsLanguage(language)) {
			throw new ShallowParserException("Pretty printing is not supported for " + language);
		}
		List<IToken> tokens = ScannerUtils.getTokens(code, language, uniformPath);
		StringBuilder result = new StringBuilder();
		int depth = 0;
		int parenDepth = 0;
		boolean lineStart = true;
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			ETokenType type = token.getType();
			if (type == ETokenType.RBRACE) {
				depth = Math.max(0, depth - 1);
				if (!lineStart) {
					result.append('\n');
					lineStart = true;
				}
			}
			if (lineStart) {
				result.append("\t".repeat(depth));
			} else if (needsSpace(tokens.get(i - 1), token)) {
				result.append(' ');
			}
			result.append(token.getText());
			lineStart = false;
			if (type == ETokenType.LPAREN) {
				parenDepth++;
			} else if (type == ETokenType.RPAREN) {
				parenDepth = Math.max(0, parenDepth - 1);
			} else if (type == ETokenType.LBRACE) {
				depth++;
			}
			boolean lineEnd = type == ETokenType.LBRACE || type == ETokenType.RBRACE
					|| type == ETokenType.SEMICOLON && parenDepth == 0
					|| type.getTokenClass() == ETokenClass.COMMENT || type == ETokenType.PREPROCESSOR_DIRECTIVE
					|| type == ETokenType.PREPROCESSOR_INCLUDE;
			if (lineEnd && !(type == ETokenType.RBRACE && i + 1 < tokens.size()
					&& tokens.get(i + 1).getType() == ETokenType.SEMICOLON)) {
				result.append('\n');
				lineStart = true;
			}
		}
		return result.toString();
	}

	private static boolean needsSpace(IToken previous, IToken token) {
		ETokenType type = token.getType();
		ETokenType previousType = previous.getType();
		if (type == ETokenType.SEMICOLON || type == ETokenType.COMMA || type == ETokenType.RPAREN
				|| type == ETokenType.RBRACK || type == ETokenType.DOT || previousType == ETokenType.DOT
				|| previousType == ETokenType.LPAREN || previousType == ETokenType.LBRACK) {
			return false;
		}
		return !(type == ETokenType.LPAREN && previousType == ETokenType.IDENTIFIER);
	}
}
