package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.lib.commons.collections.IdManager;

/**
 * Normalization for C-like languages: like the {@link GenericNormalizer}, but
 * an explicit "this." before a name is dropped, so that "this.x" and "x" are
 * normalized alike.
 */
public class CLikeNormalizer extends GenericNormalizer {

	@Override
	public int normalize(List<IToken> tokens, int currentIndex, IdManager<String> idManager,
			ITokenReporter tokenReporter) {
		if (tokens.get(currentIndex).getType() == ETokenType.THIS && currentIndex + 2 < tokens.size()
				&& isMemberAccess(tokens.get(currentIndex + 1).getType())
				&& tokens.get(currentIndex + 2).getType() == ETokenType.IDENTIFIER) {
			tokenReporter.report(normalizeIdentifier(tokens.get(currentIndex + 2)));
			return 2;
		}
		return super.normalize(tokens, currentIndex, idManager, tokenReporter);
	}

	/** Whether the given token type accesses a member of the object before it. */
	protected boolean isMemberAccess(ETokenType type) {
		return type == ETokenType.DOT;
	}
}
