// Stand-in for the check framework's token pattern match (the maker's language engine is not served).
package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** A match of a {@link TokenPattern} with the token ranges of its groups. */
public class TokenPatternMatch {

	private final List<IToken> tokens;

	private final int start;

	private final int end;

	private final Map<Integer, int[]> groups;

	/** Constructor. */
	TokenPatternMatch(List<IToken> tokens, int start, int end, Map<Integer, int[]> groups) {
		this.tokens = tokens;
		this.start = start;
		this.end = end;
		this.groups = groups;
	}

	/** Whether the group took part in the match. */
	public boolean hasGroup(int group) {
		return groups.containsKey(group);
	}

	/** Returns the tokens of the group (empty if it did not take part). */
	public List<IToken> groupTokens(int group) {
		int[] range = groups.get(group);
		if (range == null) {
			return List.of();
		}
		return tokens.subList(range[0], range[1]);
	}

	/** Returns the concatenated texts of the group's tokens. */
	public String groupString(int group) {
		return groupTokens(group).stream().map(IToken::getText).collect(Collectors.joining());
	}

	/** Returns the index of the first matched token. */
	public int matchStart() {
		return start;
	}

	/** Returns the index after the last matched token. */
	public int matchEnd() {
		return end;
	}
}
