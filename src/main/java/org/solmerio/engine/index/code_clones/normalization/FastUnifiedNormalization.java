package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.index.code_clones.core.TokenUnit;
import org.solmerio.engine.index.code_clones.core.Unit;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.IdManager;

/**
 * The normalization shared by the chunk index, the clone detection and the unit
 * counts: splits the tokens of an element into statements (or words for work
 * items) and normalizes each token with the language's
 * {@link ITokenNormalizer}.
 * <p>
 * Statements end after a semicolon outside of parentheses and at braces (which
 * are no part of any statement). In languages that are not C-like, a statement
 * also ends at a line break outside of parentheses.
 */
public class FastUnifiedNormalization {

	/** Returns the normalized units of the given element. */
	public static List<Unit> getNormalizedUnits(TokenElementInfo element) {
		return getNormalizedUnits(element.getTokens(), element.getLanguage());
	}

	/** Returns the normalized units of the given tokens. */
	public static List<Unit> getNormalizedUnits(List<IToken> tokens, ELanguage language) {
		ITokenNormalizer normalizer = StatementNormalizationConfiguration.getTokenNormalization(language);
		Predicate<List<TokenUnit>> statementPredicate = StatementNormalizationConfiguration
				.getStatementPredicate(language);
		boolean wordBased = normalizer instanceof WorkItemNormalizer;
		boolean lineBased = !LanguageProperties.of(language).isCLike();

		List<Unit> units = new ArrayList<>();
		List<TokenUnit> current = new ArrayList<>();
		IdManager<String> idManager = new IdManager<>();
		int nesting = 0;
		int lastLine = -1;
		int start = StatementNormalizationConfiguration.getStartIndexFinder(language).apply(tokens);
		for (int i = start; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			ETokenType type = token.getType();
			ETokenClass tokenClass = type.getTokenClass();
			if (tokenClass == ETokenClass.WHITESPACE && nesting == 0) {
				finishUnit(units, current, statementPredicate);
				continue;
			}
			if (tokenClass == ETokenClass.COMMENT || tokenClass == ETokenClass.WHITESPACE
					|| tokenClass == ETokenClass.SYNTHETIC) {
				continue;
			}
			if (lineBased && nesting == 0 && token.getLineNumber() > lastLine) {
				finishUnit(units, current, statementPredicate);
			}
			if (type == ETokenType.LBRACE || type == ETokenType.RBRACE) {
				finishUnit(units, current, statementPredicate);
				continue;
			}

			i += normalizer.normalize(tokens, i, idManager,
					content -> current.add(new TokenUnit(token, content)));
			lastLine = tokens.get(i).getLineNumber();
			nesting = Math.max(0, nesting + getNestingChange(type));

			if (wordBased || (type == ETokenType.SEMICOLON && nesting == 0)) {
				finishUnit(units, current, statementPredicate);
			}
		}
		finishUnit(units, current, statementPredicate);
		return units;
	}

	/** Returns how the given token type changes the parenthesis nesting. */
	private static int getNestingChange(ETokenType type) {
		return switch (type) {
		case LPAREN, LBRACK -> 1;
		case RPAREN, RBRACK -> -1;
		default -> 0;
		};
	}

	/** Adds the current tokens as unit if not empty and accepted, and clears them. */
	private static void finishUnit(List<Unit> units, List<TokenUnit> current,
			Predicate<List<TokenUnit>> statementPredicate) {
		if (!current.isEmpty() && statementPredicate.test(current)) {
			units.add(new Unit(new ArrayList<>(current), units.size()));
		}
		current.clear();
	}
}
