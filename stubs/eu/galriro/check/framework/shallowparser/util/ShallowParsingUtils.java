// Stand-in for the check framework's shallow parsing utilities (the maker's language engine is not served).
package eu.galriro.check.framework.shallowparser.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;

/** Utility methods on shallow entities. */
public class ShallowParsingUtils {

	/** Marker of log entries that go to the parse log. */
	public static final Marker PARSE_LOG_ENTRY_MARKER = MarkerManager.getMarker("PARSE_LOG");

	/** Whether the entity is a C/C++ constructor. */
	public static boolean isCppConstructor(ELanguage language, ShallowEntity entity) {
		return LanguageGroups.C_AND_DERIVATIVES.contains(language) && entity.getType() == EShallowEntityType.METHOD
				&& "constructor".equals(entity.getSubtype());
	}

	/** Whether the entity is a C/C++ constructor with a member initializer list (a ':' after the parameters). */
	public static boolean isConstructorWithInitializerList(ELanguage language, ShallowEntity entity) {
		if (!isCppConstructor(language, entity)) {
			return false;
		}
		List<IToken> tokens = entity.ownStartTokens();
		int parameterEnd = TokenStreamUtils.findFirstTopLevel(tokens, TokenStreamUtils.firstTokenOfType(tokens,
				ETokenType.LPAREN) + 1, EnumSet.of(ETokenType.RPAREN), List.of(ETokenType.LPAREN),
				List.of(ETokenType.RPAREN));
		return parameterEnd >= 0 && TokenStreamUtils.hasTokenTypeSequence(tokens, parameterEnd + 1, ETokenType.COLON);
	}

	/**
	 * Returns the name tokens of a variable declaration: the identifiers directly before a top level '=' or ',' or
	 * the end, and those within a destructuring pattern ({...} or [...]) before the '='.
	 */
	public static List<IToken> extractVariableNameTokens(List<IToken> tokens) {
		List<IToken> names = new ArrayList<>();
		int depth = 0;
		boolean inDestructuring = false;
		boolean afterEquals = false;
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			ETokenType type = token.getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACE || type == ETokenType.LBRACK) {
				inDestructuring = depth == 0 && !afterEquals && type != ETokenType.LPAREN;
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACE || type == ETokenType.RBRACK) {
				depth--;
			} else if (depth == 0 && type == ETokenType.EQ) {
				afterEquals = true;
			} else if (depth == 0 && type == ETokenType.COMMA) {
				afterEquals = false;
			} else if (type == ETokenType.IDENTIFIER && !afterEquals) {
				ETokenType next = i + 1 < tokens.size() ? tokens.get(i + 1).getType() : null;
				boolean nameEnd = next == null || next == ETokenType.EQ || next == ETokenType.COMMA
						|| next == ETokenType.SEMICOLON || next == ETokenType.COLON || next == ETokenType.RBRACE
						|| next == ETokenType.RBRACK;
				if ((depth == 0 || depth == 1 && inDestructuring) && nameEnd) {
					names.add(token);
				}
			}
		}
		return names;
	}
}
