package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

/** The tokens of a condition (e.g. of an if statement), for the analysis of its decisions. */
public class Condition {

	/** The tokens. */
	private final List<IToken> tokens;

	/** Constructor. */
	public Condition(List<IToken> tokens) {
		this.tokens = new ArrayList<>(tokens);
	}

	/** @see #tokens */
	public List<IToken> getTokens() {
		return tokens;
	}

	/**
	 * Returns the condition without the parentheses enclosing all of it, on every level: <code>((a) || b)</code>
	 * becomes <code>(a) || b</code>.
	 */
	public Condition cleanupAllParentheses() {
		List<IToken> result = tokens;
		while (result.size() >= 2 && result.get(0).getType() == ETokenType.LPAREN
				&& findClosingParenthesis(result) == result.size() - 1) {
			result = result.subList(1, result.size() - 1);
		}
		return new Condition(result);
	}

	/** Returns the index of the parenthesis closing the one at index 0, or -1. */
	private static int findClosingParenthesis(List<IToken> tokens) {
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}
}
