// Stand-in for the check framework's C/C++ feature parser (the maker's language engine is not served).
package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.solmerio.lib.commons.collections.Pair;

/** Reads language features (declarations, parameters, constness) from C and C++ tokens and entities. */
public class CppLanguageFeatureParser {

	/** Keywords that modify a declaration rather than name its type. */
	private static final Set<ETokenType> MODIFIERS = EnumSet.of(ETokenType.CONST, ETokenType.VOLATILE,
			ETokenType.STATIC, ETokenType.EXTERN, ETokenType.INLINE, ETokenType.CONSTEXPR, ETokenType.VIRTUAL,
			ETokenType.FINAL);

	/** Keywords that only C++ has. */
	private static final Set<ETokenType> CPP_ONLY = EnumSet.of(ETokenType.CLASS, ETokenType.NAMESPACE,
			ETokenType.TEMPLATE, ETokenType.SCOPE, ETokenType.OPERATOR, ETokenType.PUBLIC, ETokenType.PRIVATE,
			ETokenType.PROTECTED, ETokenType.NEW, ETokenType.DELETE, ETokenType.VIRTUAL, ETokenType.USING,
			ETokenType.TYPENAME, ETokenType.NULLPTR, ETokenType.CONSTEXPR, ETokenType.THROW, ETokenType.TRY);

	private final boolean cpp;

	private CppLanguageFeatureParser(boolean cpp) {
		this.cpp = cpp;
	}

	/** Creates a parser for C++ (or for C if isCpp is false). */
	public static CppLanguageFeatureParser createParser(boolean isCpp) {
		return new CppLanguageFeatureParser(isCpp);
	}

	/**
	 * Splits the tokens of a declaration (name and initializer included) into its modifiers and the text of its
	 * type, e.g. "static const int * p = 0" into [static, const] and "int*".
	 */
	public Pair<List<IToken>, String> getModifiersAndTypeFromTokens(List<IToken> tokens) {
		int end = TokenStreamUtils.findFirstTopLevel(tokens, ETokenType.EQ, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
				TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES);
		if (end < 0) {
			end = tokens.size();
		}
		while (end > 0 && tokens.get(end - 1).getType() == ETokenType.RBRACK) {
			end = TokenStreamUtils.lastTokenMatchingIndexPredicate(tokens.subList(0, end), 0,
					(index, list) -> list.get(index).getType() == ETokenType.LBRACK);
			end = Math.max(end, 0);
		}
		if (end > 0 && tokens.get(end - 1).getType() == ETokenType.IDENTIFIER) {
			end--;
		}
		List<IToken> modifiers = new ArrayList<>();
		StringBuilder type = new StringBuilder();
		for (IToken token : tokens.subList(0, end)) {
			if (MODIFIERS.contains(token.getType())) {
				modifiers.add(token);
			} else if (cpp || token.getType() != ETokenType.SCOPE) {
				type.append(token.getText());
			}
		}
		return Pair.createPair(modifiers, type.toString());
	}

	/** Returns the tokens of each parameter of the method entity; "(void)" has no parameters. */
	public List<List<IToken>> getSplitParameterTokens(ShallowEntity method) {
		List<IToken> tokens = method.ownStartTokens();
		List<List<IToken>> parameters = new ArrayList<>();
		int open = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN);
		if (open < 0) {
			return parameters;
		}
		int close = TokenStreamUtils.findMatchingClosingToken(tokens, open + 1, ETokenType.LPAREN, ETokenType.RPAREN);
		if (close < 0) {
			return parameters;
		}
		int start = open + 1;
		while (start < close) {
			int comma = TokenStreamUtils.findFirstTopLevel(tokens, start, EnumSet.of(ETokenType.COMMA),
					TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES, TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES);
			int end = comma < 0 || comma > close ? close : comma;
			List<IToken> parameter = tokens.subList(start, end);
			if (!(parameter.size() == 1 && parameter.get(0).getType() == ETokenType.VOID)) {
				parameters.add(parameter);
			}
			start = end + 1;
		}
		return parameters;
	}

	/** Whether the entity declares a constant (const or constexpr before its name). */
	public static boolean isConstant(ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.ATTRIBUTE && entity.getType() != EShallowEntityType.STATEMENT) {
			return false;
		}
		List<IToken> tokens = entity.ownStartTokens();
		int end = TokenStreamUtils.findFirstTopLevel(tokens, ETokenType.EQ, TokenStreamUtils.STANDARD_OPENING_TOKEN_TYPES,
				TokenStreamUtils.STANDARD_CLOSING_TOKEN_TYPES);
		List<IToken> declaration = end < 0 ? tokens : tokens.subList(0, end);
		return TokenStreamUtils.containsAny(declaration, ETokenType.CONST, ETokenType.CONSTEXPR)
				&& !TokenStreamUtils.contains(declaration, ETokenType.LPAREN);
	}

	/** Whether the file is C++ rather than C: by its extension, and for headers by C++-only keywords. */
	public static boolean isCpp(String uniformPath, List<IToken> tokens) {
		String path = uniformPath.toLowerCase(Locale.ROOT);
		if (path.endsWith(".c")) {
			return false;
		}
		if (!path.endsWith(".h")) {
			return true;
		}
		return TokenStreamUtils.containsAny(tokens, CPP_ONLY);
	}
}
