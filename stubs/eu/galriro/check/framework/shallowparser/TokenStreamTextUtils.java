// Stand-in for the check framework's token text utilities (the maker's language engine is not served).
package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/** Searches in token lists by token text. */
public class TokenStreamTextUtils {

	/** Joins the texts of the tokens with the given separator. */
	public static String concatTokenTexts(List<IToken> tokens, String separator) {
		return tokens.stream().map(IToken::getText).collect(Collectors.joining(separator));
	}

	/** Whether a token with the given text is contained. */
	public static boolean contains(List<IToken> tokens, String text) {
		return tokens.stream().anyMatch(token -> token.getText().equals(text));
	}

	/** Returns the index of the first token whose text is one of the given texts, or -1. */
	public static int findFirst(List<IToken> tokens, Collection<String> texts) {
		for (int i = 0; i < tokens.size(); i++) {
			if (texts.contains(tokens.get(i).getText())) {
				return i;
			}
		}
		return -1;
	}

	/** Whether the token has the given type and text. */
	public static boolean is(IToken token, ETokenType type, String text) {
		return token.getType() == type && token.getText().equals(text);
	}
}
