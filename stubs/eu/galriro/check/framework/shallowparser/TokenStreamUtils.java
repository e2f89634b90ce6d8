// Stand-in for the check framework's token stream utilities (the maker's language engine is not served).
package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

/** Searches in token lists by token type. Methods returning an index return -1 if nothing is found. */
public class TokenStreamUtils {

	/** The token types that open a nesting level. */
	public static final List<ETokenType> STANDARD_OPENING_TOKEN_TYPES = List.of(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE);

	/** The token types that close a nesting level, in the order of {@link #STANDARD_OPENING_TOKEN_TYPES}. */
	public static final List<ETokenType> STANDARD_CLOSING_TOKEN_TYPES = List.of(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE);

	/** Returns the language of the first token, or null for an empty list. */
	public static ELanguage getLanguage(List<IToken> tokens) {
		if (tokens.isEmpty()) {
			return null;
		}
		return tokens.get(0).getLanguage();
	}

	/** Whether a token of the given type is contained. */
	public static boolean contains(List<IToken> tokens, ETokenType type) {
		return firstTokenOfType(tokens, type) >= 0;
	}

	/** Whether a token of any of the given types is contained. */
	public static boolean containsAny(List<IToken> tokens, ETokenType... types) {
		return containsAny(tokens, Arrays.asList(types));
	}

	/** Whether a token of any of the given types is contained. */
	public static boolean containsAny(List<IToken> tokens, Collection<ETokenType> types) {
		return tokens.stream().anyMatch(token -> types.contains(token.getType()));
	}

	/** Whether tokens of all the given types are contained. */
	public static boolean containsAll(List<IToken> tokens, ETokenType... types) {
		for (ETokenType type : types) {
			if (!contains(tokens, type)) {
				return false;
			}
		}
		return true;
	}

	/** Whether the given type sequence occurs anywhere. */
	public static boolean containsSequence(List<IToken> tokens, ETokenType... types) {
		return containsSequence(tokens, 0, tokens.size(), types);
	}

	/** Whether the given type sequence occurs between start (inclusive) and end (exclusive). */
	public static boolean containsSequence(List<IToken> tokens, int start, int end, ETokenType... types) {
		return firstTokenOfTypeSequence(tokens.subList(0, Math.min(end, tokens.size())), start, types) >= 0;
	}

	/** Whether the tokens start with the given type sequence. */
	public static boolean startsWith(List<IToken> tokens, ETokenType... types) {
		return hasTokenTypeSequence(tokens, 0, types);
	}

	/** Whether the tokens end with the given type sequence. */
	public static boolean endsWith(List<IToken> tokens, ETokenType... types) {
		return tokens.size() >= types.length && hasTokenTypeSequence(tokens, tokens.size() - types.length, types);
	}

	/** Whether the type sequence starts at the given index. */
	public static boolean hasTokenTypeSequence(List<IToken> tokens, int start, ETokenType... types) {
		if (start < 0 || start + types.length > tokens.size()) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (tokens.get(start + i).getType() != types[i]) {
				return false;
			}
		}
		return true;
	}

	/** Returns the number of tokens of the given type. */
	public static int count(List<IToken> tokens, ETokenType type) {
		return findAll(tokens, type).size();
	}

	/** Returns the indexes of all tokens of the given type. */
	public static List<Integer> findAll(List<IToken> tokens, ETokenType type) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == type) {
				result.add(i);
			}
		}
		return result;
	}

	/** Returns the index of the first token of one of the given types. */
	public static int firstTokenOfType(List<IToken> tokens, ETokenType... types) {
		return firstTokenOfType(tokens, 0, tokens.size(), types);
	}

	/** Returns the index of the first token of one of the given types at or after start. */
	public static int firstTokenOfType(List<IToken> tokens, int start, ETokenType... types) {
		return firstTokenOfType(tokens, start, tokens.size(), types);
	}

	/** Returns the index of the first token of one of the given types between start and end (exclusive). */
	public static int firstTokenOfType(List<IToken> tokens, int start, int end, ETokenType... types) {
		Set<ETokenType> typeSet = EnumSet.noneOf(ETokenType.class);
		typeSet.addAll(Arrays.asList(types));
		for (int i = Math.max(0, start); i < Math.min(end, tokens.size()); i++) {
			if (typeSet.contains(tokens.get(i).getType())) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the index of the first token of one of the given types. */
	public static int firstTokenMatching(List<IToken> tokens, ETokenType... types) {
		return firstTokenOfType(tokens, types);
	}

	/** Returns the index at which the type sequence first occurs at or after start. */
	public static int firstTokenOfTypeSequence(List<IToken> tokens, int start, ETokenType... types) {
		for (int i = Math.max(0, start); i + types.length <= tokens.size(); i++) {
			if (hasTokenTypeSequence(tokens, i, types)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the last index at or after start for which the predicate (index, tokens) holds. */
	public static int lastTokenMatchingIndexPredicate(List<IToken> tokens, int start,
			BiPredicate<Integer, List<IToken>> predicate) {
		for (int i = tokens.size() - 1; i >= Math.max(0, start); i--) {
			if (predicate.test(i, tokens)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the token closing the level that was opened before start, i.e. the first closing token
	 * at or after start that is not matched by an opening token in between.
	 */
	public static int findMatchingClosingToken(List<IToken> tokens, int start, ETokenType opening,
			ETokenType closing) {
		int depth = 0;
		for (int i = Math.max(0, start); i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == opening) {
				depth++;
			} else if (type == closing) {
				if (depth == 0) {
					return i;
				}
				depth--;
			}
		}
		return -1;
	}

	/** Returns the first token of the given type that lies at nesting level 0. */
	public static int findFirstTopLevel(List<IToken> tokens, ETokenType type, List<ETokenType> openingTypes,
			List<ETokenType> closingTypes) {
		return findFirstTopLevel(tokens, 0, EnumSet.of(type), openingTypes, closingTypes);
	}

	/** Returns the first token of one of the given types that lies at nesting level 0. */
	public static int findFirstTopLevel(List<IToken> tokens, Set<ETokenType> types, List<ETokenType> openingTypes,
			List<ETokenType> closingTypes) {
		return findFirstTopLevel(tokens, 0, types, openingTypes, closingTypes);
	}

	/**
	 * Returns the first token at or after start of one of the given types that lies at nesting level 0, where the
	 * opening and closing types change the level. A closing token below level 0 ends the search.
	 */
	public static int findFirstTopLevel(List<IToken> tokens, int start, Set<ETokenType> types,
			List<ETokenType> openingTypes, List<ETokenType> closingTypes) {
		int depth = 0;
		for (int i = Math.max(0, start); i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (depth == 0 && types.contains(type)) {
				return i;
			}
			if (openingTypes.contains(type)) {
				depth++;
			} else if (closingTypes.contains(type)) {
				depth--;
				if (depth < 0) {
					return -1;
				}
			}
		}
		return -1;
	}
}
