// Stand-in for the check framework's token patterns (maker's engine, not served): a small backtracking matcher.
package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A pattern over token lists, built step by step: each call appends an element that must match after the previous
 * ones. Elements are token types, collections of token types, other patterns and single-token patterns. Repetitions
 * and options are greedy; the match backtracks where the rest fails.
 */
public class TokenPattern {

	/** Matches from a position and hands each possible end to a continuation. */
	private interface Element {
		boolean match(List<IToken> tokens, int position, Map<Integer, int[]> groups, Continuation continuation);
	}

	/** What comes after an element. */
	private interface Continuation {
		boolean proceed(int position, Map<Integer, int[]> groups);
	}

	private final List<Element> elements = new ArrayList<>();

	/** Returns a new empty pattern. */
	public static TokenPattern of() {
		return new TokenPattern();
	}

	/** Returns a pattern that matches one token with the given text. */
	public static TokenPattern text(String text) {
		TokenPattern pattern = new TokenPattern();
		pattern.elements.add(single(token -> token.getText().equals(text)));
		return pattern;
	}

	/** Appends the given elements in order. */
	public TokenPattern sequence(Object... parts) {
		elements.add(sequenceOf(parts));
		return this;
	}

	/** Appends one element that matches any of the given ones. */
	public TokenPattern alternative(Object... parts) {
		List<Element> options = convert(parts);
		elements.add((tokens, position, groups, continuation) -> {
			for (Element option : options) {
				if (option.match(tokens, position, groups, continuation)) {
					return true;
				}
			}
			return false;
		});
		return this;
	}

	/** Appends the given sequence as optional. */
	public TokenPattern optional(Object... parts) {
		Element sequence = sequenceOf(parts);
		elements.add((tokens, position, groups, continuation) -> sequence.match(tokens, position, groups,
				continuation) || continuation.proceed(position, groups));
		return this;
	}

	/** Appends the given sequence repeated zero or more times. */
	public TokenPattern repeated(Object... parts) {
		Element sequence = sequenceOf(parts);
		elements.add(new Element() {
			@Override
			public boolean match(List<IToken> tokens, int position, Map<Integer, int[]> groups,
					Continuation continuation) {
				return sequence.match(tokens, position, groups,
						(next, nextGroups) -> next > position && match(tokens, next, nextGroups, continuation))
						|| continuation.proceed(position, groups);
			}
		});
		return this;
	}

	/** Appends a balanced group from the opening to its closing token; optional if the flag is set. */
	public TokenPattern skipNested(ETokenType opening, ETokenType closing, boolean optional) {
		elements.add((tokens, position, groups, continuation) -> {
			if (position < tokens.size() && tokens.get(position).getType() == opening) {
				int depth = 0;
				for (int i = position; i < tokens.size(); i++) {
					ETokenType type = tokens.get(i).getType();
					if (type == opening) {
						depth++;
					} else if (type == closing && --depth == 0) {
						return continuation.proceed(i + 1, groups);
					}
				}
				return false;
			}
			return optional && continuation.proceed(position, groups);
		});
		return this;
	}

	/** Appends skipping up to and including the next token of one of the given types. */
	public TokenPattern skipTo(ETokenType... types) {
		List<ETokenType> targets = Arrays.asList(types);
		elements.add((tokens, position, groups, continuation) -> {
			for (int i = position; i < tokens.size(); i++) {
				if (targets.contains(tokens.get(i).getType())) {
					return continuation.proceed(i + 1, groups);
				}
			}
			return false;
		});
		return this;
	}

	/** Makes the last appended element the group with the given index. */
	public TokenPattern group(int index) {
		Element last = elements.remove(elements.size() - 1);
		elements.add((tokens, position, groups, continuation) -> last.match(tokens, position, groups,
				(end, innerGroups) -> {
					Map<Integer, int[]> withGroup = new HashMap<>(innerGroups);
					withGroup.put(index, new int[] { position, end });
					return continuation.proceed(end, withGroup);
				}));
		return this;
	}

	/** Appends the condition that the match is at the start of the tokens. */
	public TokenPattern beginningOfStream() {
		elements.add((tokens, position, groups, continuation) -> position == 0 && continuation.proceed(0, groups));
		return this;
	}

	/** Appends the condition that the match reaches the end of the tokens. */
	public TokenPattern endOfStream() {
		elements.add((tokens, position, groups, continuation) -> position == tokens.size()
				&& continuation.proceed(position, groups));
		return this;
	}

	/** Requires that the token before the match of this pattern is none of the given types. */
	public TokenPattern notPrecededBy(ETokenType... types) {
		List<ETokenType> excluded = Arrays.asList(types);
		elements.add(0, (tokens, position, groups, continuation) -> (position == 0
				|| !excluded.contains(tokens.get(position - 1).getType())) && continuation.proceed(position, groups));
		return this;
	}

	/** Whether the pattern matches at some position of the tokens. */
	public boolean matchesAnywhere(List<IToken> tokens) {
		return findFirstMatch(tokens) != null;
	}

	/** Returns the match at the first position where the pattern matches, or null. */
	public TokenPatternMatch findFirstMatch(List<IToken> tokens) {
		for (int start = 0; start <= tokens.size(); start++) {
			TokenPatternMatch[] result = new TokenPatternMatch[1];
			int matchStart = start;
			if (matchAll(tokens, start, new HashMap<>(), (end, groups) -> {
				result[0] = new TokenPatternMatch(tokens, matchStart, end, groups);
				return true;
			})) {
				return result[0];
			}
		}
		return null;
	}

	private boolean matchAll(List<IToken> tokens, int position, Map<Integer, int[]> groups,
			Continuation continuation) {
		return matchFrom(0, tokens, position, groups, continuation);
	}

	private boolean matchFrom(int index, List<IToken> tokens, int position, Map<Integer, int[]> groups,
			Continuation continuation) {
		if (index == elements.size()) {
			return continuation.proceed(position, groups);
		}
		return elements.get(index).match(tokens, position, groups,
				(next, nextGroups) -> matchFrom(index + 1, tokens, next, nextGroups, continuation));
	}

	private static Element sequenceOf(Object... parts) {
		List<Element> sequence = convert(parts);
		return new Element() {
			@Override
			public boolean match(List<IToken> tokens, int position, Map<Integer, int[]> groups,
					Continuation continuation) {
				return matchPart(0, tokens, position, groups, continuation);
			}

			private boolean matchPart(int index, List<IToken> tokens, int position, Map<Integer, int[]> groups,
					Continuation continuation) {
				if (index == sequence.size()) {
					return continuation.proceed(position, groups);
				}
				return sequence.get(index).match(tokens, position, groups,
						(next, nextGroups) -> matchPart(index + 1, tokens, next, nextGroups, continuation));
			}
		};
	}

	private static List<Element> convert(Object... parts) {
		List<Element> result = new ArrayList<>();
		for (Object part : parts) {
			if (part instanceof ETokenType type) {
				result.add(single(token -> token.getType() == type));
			} else if (part instanceof Collection<?> types) {
				result.add(single(token -> types.contains(token.getType())));
			} else if (part instanceof TokenPattern pattern) {
				result.add(pattern::matchAll);
			} else if (part instanceof SingleTokenPatternBase singleTokenPattern) {
				result.add(single(singleTokenPattern::matchesToken));
			} else {
				throw new IllegalArgumentException("Unsupported pattern element: " + part);
			}
		}
		return result;
	}

	private static Element single(Predicate<IToken> predicate) {
		return (tokens, position, groups, continuation) -> position < tokens.size()
				&& predicate.test(tokens.get(position)) && continuation.proceed(position + 1, groups);
	}
}
