package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.IToken;

/**
 * Normalization for C#: a leading '@' that lets a keyword be used as a name is
 * not part of the name.
 */
public class CsNormalizer extends CLikeNormalizer {

	@Override
	protected String normalizeIdentifier(IToken token) {
		if (token.getText().startsWith("@")) {
			return super.normalizeIdentifier(token.newToken(token.getType(), token.getOffset(),
					token.getLineNumber(), token.getText().substring(1), token.getOriginId()));
		}
		return super.normalizeIdentifier(token);
	}
}
