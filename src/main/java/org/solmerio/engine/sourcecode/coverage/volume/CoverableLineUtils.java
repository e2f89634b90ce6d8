package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility class for helping to determine coverable lines
 */
public final class CoverableLineUtils {

	/** This threshold is used to determine if a line should be covered or not */
	private static final int TOKEN_INCLUSION_THRESHOLD = 3;

	/**
	 * Determines and adds all relevant lines (in a 1-based numbering) from the
	 * entities to the result set.
	 */
	public static Set<Integer> determineLinesFromEntities(ELanguage language, Collection<ShallowEntity> entities) {
		Set<Integer> lines = new HashSet<>();

		for (ShallowEntity entity : entities) {
			// For a C++ constructor whose own start tokens contain a colon, only the tokens after
			// it (the initializer list) add lines. Without a colon, the entity falls through to
			// the general rules below.
			if (ShallowParsingUtils.isCppConstructor(language, entity)) {
				List<IToken> tokens = entity.ownStartTokens();
				int indexOfColon = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.COLON);
				if (indexOfColon != -1) {
					addLines(tokens.subList(indexOfColon + 1, tokens.size()), lines);
					continue;
				}
			}

			// In Swift every line from the entity's start line to its end line counts, child lines
			// included.
			if (shouldFullyCoverEntities(language)) {
				addAllLines(entity, lines);
			} else if (entity.getChildren().isEmpty()) {
				addLines(coverableTokensOf(entity, entity.includedTokens()), lines);
			} else {
				// An entity with children contributes only its own start and end tokens; the
				// children's tokens are not used here.
				List<IToken> start = coverableTokensOf(entity, entity.ownStartTokens());
				List<IToken> end = coverableTokensOf(entity, entity.ownEndTokens());

				// Unless both start and end exceed the threshold, only one set of lines is used
				if (start.size() <= TOKEN_INCLUSION_THRESHOLD || end.size() <= TOKEN_INCLUSION_THRESHOLD) {
					// The use of one set is not perfect and will cause a discrepancy between the
					// calculated lines and the corresponding entity lines, but should still be
					// better
					if (start.size() < end.size() && !isEndKeyword(end)) {
						// Example: 2 start tokens and 5 end tokens not starting with "end" give
						// the end lines. Equal sizes, or an end list starting with "end", give the
						// start lines.
						addLines(end, lines);
					} else {
						addLines(start, lines);
					}
					continue;
				}

				addLines(start, lines);
				addLines(end, lines);
			}

		}

		return lines;
	}

	/**
	 * Returns a coverable subset of the tokens.
	 *
	 * @param entity
	 *            whose tokens must be coverable
	 * @param tokens
	 *            a subset of entity.includedTokens(), not necessarily all
	 *            of them
	 */
	public static List<IToken> coverableTokensOf(ShallowEntity entity, List<IToken> tokens) {
		// Only the body of a JavaScript lambda assigned to a variable is trimmed. All other lists,
		// and empty ones, are returned as given.
		if (tokens.isEmpty() || !CoverableStatementUtils.isJavaScriptAssignedLambdaExpressionBody(entity)) {
			return tokens;
		}

		IToken firstToken = tokens.getFirst();

		// Ignored for instant invocation.
		if (firstToken.getType() != ETokenType.LPAREN || firstToken != entity.includedTokens().getFirst()) {
			return tokens;
		}

		// Drops only the opening parenthesis that is the entity's very first token. The result is
		// a subList view of the given list.
		return tokens.subList(1, tokens.size());
	}

	private static boolean shouldFullyCoverEntities(ELanguage language) {
		return language == ELanguage.SWIFT;
	}

	/**
	 * Adds all lines from the start line to the end line of the entity to the set.
	 */
	private static void addAllLines(ShallowEntity entity, Set<Integer> linesOutput) {
		for (int lineNumber = entity.getStartLine(); lineNumber <= entity.getEndLine(); lineNumber++) {
			linesOutput.add(lineNumber);
		}
	}

	/**
	 * Return True if the list of endTokens starts with an END
	 */
	private static boolean isEndKeyword(List<IToken> endTokens) {
		// Matches any first token whose text starts with "end" in any case, e.g. END or endif. The
		// caller reaches this only when end is longer than start, so the list is never empty.
		return endTokens.get(0).getText().toLowerCase().startsWith("end");
	}

	/**
	 * Adds the (1-based) lines from the tokens to the set.
	 */
	private static void addLines(List<IToken> tokens, Set<Integer> linesOutput) {
		int tokenCount = tokens.size();
		if (tokenCount == 0) {
			return;
		}
		// Within a run of coverable tokens on one line, only the last one adds its lines. The
		// first coverable token and the final token of the list always add theirs.
		IToken lastCoverableToken = null;
		for (int tokenIndex = 0; tokenIndex < tokenCount; tokenIndex++) {
			IToken currentToken = tokens.get(tokenIndex);
			if (isSkippedTokenForCoverage(currentToken)) {
				continue;
			}

			if (lastCoverableToken != null && tokenIndex <= tokenCount - 2) {
				if (currentToken.getLineNumber() != tokens.get(tokenIndex + 1).getLineNumber()) {
					// current token is the last one on its line, so its lines are added
				} else if (isSkippedTokenForCoverage(tokens.get(tokenIndex + 1))) {
					// the next token will be ignored by this heuristic anyway, so the lines of the
					// current token are added
				} else {
					// both tokens are on the same line, don't add lines for current token to avoid duplicates
					continue;
				}
			}

			String text = currentToken.getText();
			if (text != null) {
				int length = StringUtils.countLines(text);
				for (int i = 0; i < length; i++) {
					linesOutput.add(currentToken.getLineNumber() + 1 + i);
				}
				lastCoverableToken = currentToken;
			}
		}
	}

	/**
	 * Braces and UNSAFE never add lines of their own.
	 */
	private static boolean isSkippedTokenForCoverage(IToken token) {
		return token.getType() == ETokenType.LBRACE
				|| token.getType() == ETokenType.RBRACE
				|| token.getType() == ETokenType.UNSAFE;
	}

	/**
	 * Instances are never created; all members are static.
	 */
	private CoverableLineUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
