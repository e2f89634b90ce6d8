// Stand-in for the check framework's token stream parser (the maker's language engine is not served).
package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Set;

/** Reads a token list front to back, consuming tokens by type. */
public class TokenStreamParser {

	private final List<IToken> tokens;

	private int position = 0;

	/** Constructor. */
	public TokenStreamParser(List<IToken> tokens) {
		this.tokens = tokens;
	}

	/** Returns all tokens (consumed or not). */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns the index of the next token. */
	public int getCurrentIndex() {
		return position;
	}

	/** Returns the type of the next token, or null at the end. */
	public ETokenType currentType() {
		return position < tokens.size() ? tokens.get(position).getType() : null;
	}

	/** Consumes all following tokens of the given types; returns them. */
	public List<IToken> consumeAnyOf(Set<ETokenType> types) {
		int start = position;
		while (position < tokens.size() && types.contains(tokens.get(position).getType())) {
			position++;
		}
		return tokens.subList(start, position);
	}

	/** Consumes the next token if it is of one of the given types; returns it or null. */
	public IToken consumeOneOrZeroOf(Set<ETokenType> types) {
		if (position < tokens.size() && types.contains(tokens.get(position).getType())) {
			return tokens.get(position++);
		}
		return null;
	}

	/**
	 * Moves to the next token of one of the given types at nesting level 0 (given by the opening and closing types);
	 * returns whether there is one. Stays put if there is none.
	 */
	public boolean skipToFirstTopLevel(Set<ETokenType> types, List<ETokenType> openingTypes,
			List<ETokenType> closingTypes) {
		int depth = 0;
		for (int i = position; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (depth == 0 && types.contains(type)) {
				position = i;
				return true;
			}
			if (openingTypes.contains(type)) {
				depth++;
			} else if (closingTypes.contains(type)) {
				depth--;
				if (depth < 0) {
					return false;
				}
			}
		}
		return false;
	}
}
