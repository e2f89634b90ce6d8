package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Locale;

import org.solmerio.lib.commons.collections.IdManager;

/**
 * Language independent normalization: identifiers become "id" (except for
 * method names that are kept for conservative normalization), literals
 * become a placeholder per literal kind, keywords, operators and delimiters
 * are kept. Comments and synthetic tokens are dropped.
 */
public class GenericNormalizer implements ITokenNormalizer {

	/** Normalized content of identifiers. */
	public static final String IDENTIFIER = "id";

	@Override
	public int normalize(List<IToken> tokens, int currentIndex, IdManager<String> idManager,
			ITokenReporter tokenReporter) {
		IToken token = tokens.get(currentIndex);
		ETokenClass tokenClass = token.getType().getTokenClass();
		switch (tokenClass) {
		case COMMENT, WHITESPACE, SYNTHETIC -> {
			// nothing reported
		}
		case IDENTIFIER -> tokenReporter.report(normalizeIdentifier(token));
		case LITERAL -> tokenReporter.report(normalizeLiteral(token.getType()));
		case KEYWORD -> tokenReporter.report(normalizeKeyword(token));
		default -> tokenReporter.report(token.getText());
		}
		return 0;
	}

	/** Returns the normalized content of an identifier. */
	protected String normalizeIdentifier(IToken token) {
		if (StatementNormalizationConfiguration.getMethodNamesForConservativeNormalization(token.getLanguage())
				.contains(token.getText())) {
			return token.getText();
		}
		return IDENTIFIER;
	}

	/** Returns the normalized content of a keyword. */
	protected String normalizeKeyword(IToken token) {
		return token.getText();
	}

	/** Returns the placeholder for a literal of the given type. */
	private static String normalizeLiteral(ETokenType type) {
		return switch (type) {
		case BOOLEAN_LITERAL -> "boolean";
		case NULL_LITERAL -> "null";
		default -> type.name().toLowerCase(Locale.ROOT);
		};
	}
}
