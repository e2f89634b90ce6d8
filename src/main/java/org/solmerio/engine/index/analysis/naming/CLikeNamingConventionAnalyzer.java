/*
 * Treats a declaration as a constant when its own start tokens hold CONST, or hold both STATIC and
 * FINAL. The inherited analyzer uses this test to choose the constant pattern over the attribute,
 * global or local variable pattern.
 */
package org.solmerio.engine.index.analysis.naming;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Naming conventions for C-like languages: constants are declared "const" or
 * both "static" and "final".
 */
public class CLikeNamingConventionAnalyzer extends NamingConventionAnalyzer {

	/** Constructor. */
	public CLikeNamingConventionAnalyzer(ELanguage language) {
		super(language);
	}

	@Override
	protected boolean isConstant(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		boolean isStatic = tokens.stream().anyMatch(token -> token.getType() == ETokenType.STATIC);
		boolean isFinal = tokens.stream().anyMatch(token -> token.getType() == ETokenType.FINAL);
		// Keyword position and order don't matter, so 'final static' counts like 'static final';
		// STATIC or FINAL alone falls through to the variable patterns.
		return tokens.stream().anyMatch(token -> token.getType() == ETokenType.CONST) || (isStatic && isFinal);
	}
}
