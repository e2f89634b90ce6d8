package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.lib.commons.collections.IdManager;

/**
 * Normalizes the token at a given index of a token stream for the clone
 * detection. Reports nothing for tokens that are to be ignored.
 */
public interface ITokenNormalizer {

	/**
	 * Normalizes the token at currentIndex and reports the normalized content to
	 * the reporter.
	 *
	 * @param idManager
	 *            manages ids for names within the current element
	 * @return the number of tokens after currentIndex that were consumed as well
	 *         (0 if only the current token was handled)
	 */
	int normalize(List<IToken> tokens, int currentIndex, IdManager<String> idManager, ITokenReporter tokenReporter);
}
