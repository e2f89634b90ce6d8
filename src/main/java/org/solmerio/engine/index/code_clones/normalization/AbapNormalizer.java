package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.IToken;

import java.util.Locale;

/** Normalization for ABAP, whose keywords are case insensitive. */
public class AbapNormalizer extends GenericNormalizer {

	@Override
	protected String normalizeKeyword(IToken token) {
		return token.getText().toLowerCase(Locale.ROOT);
	}
}
