// Stand-in for the check framework's Matlab feature parser (the maker's language engine is not served).
package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

/** Reads language features from Matlab function entities. */
public class MatlabLanguageFeatureParser {

	/**
	 * Returns the output parameter tokens of a function, i.e. the identifiers before the '=' in
	 * {@code function [a, b] = f(...)} or {@code function a = f(...)}; empty if there is no '='.
	 */
	public static List<IToken> extractOutputParameterTokens(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		List<IToken> result = new ArrayList<>();
		for (IToken token : tokens) {
			if (token.getType() == ETokenType.EQ) {
				return result;
			}
			if (token.getType() == ETokenType.IDENTIFIER) {
				result.add(token);
			}
			if (token.getType() == ETokenType.LPAREN || token.getLineNumber() != tokens.get(0).getLineNumber()) {
				break;
			}
		}
		return new ArrayList<>();
	}
}
