package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.lib.commons.collections.IdManager;

/**
 * Normalization for C and C++: "this->" is dropped like "this." and include
 * directives are kept as they are, so that only identical includes match.
 */
public class CppNormalizer extends CLikeNormalizer {

	@Override
	public int normalize(List<IToken> tokens, int currentIndex, IdManager<String> idManager,
			ITokenReporter tokenReporter) {
		IToken token = tokens.get(currentIndex);
		if (token.getType() == ETokenType.PREPROCESSOR_INCLUDE) {
			tokenReporter.report(token.getText().replaceAll("\\s+", " "));
			return 0;
		}
		return super.normalize(tokens, currentIndex, idManager, tokenReporter);
	}

	@Override
	protected boolean isMemberAccess(ETokenType type) {
		return type == ETokenType.DOT || type == ETokenType.POINTERTO || type == ETokenType.ARROW;
	}
}
