package org.solmerio.engine.index.code_clones.core;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A normalized unit of an element, i.e. a statement (or a word for
 * specification items). Clones are measured in units.
 */
public class Unit {

	/** The normalized tokens of the unit (not empty). */
	private final UnmodifiableList<TokenUnit> tokens;

	/** The index of this unit in its element. */
	private final int indexInElement;

	/** The normalized content, the tokens joined by blanks. */
	private final String content;

	/** Constructor. */
	public Unit(List<TokenUnit> tokens, int indexInElement) {
		this.tokens = CollectionUtils.asUnmodifiable(tokens);
		this.indexInElement = indexInElement;
		this.content = tokens.stream().map(TokenUnit::getContent).collect(Collectors.joining(" "));
	}

	/** Returns the normalized tokens. */
	public UnmodifiableList<TokenUnit> getTokens() {
		return tokens;
	}

	/** Returns the normalized content. */
	public String getContent() {
		return content;
	}

	/** Returns the original text of the tokens, joined by blanks. */
	public String getUnnormalizedContent() {
		return tokens.stream().map(TokenUnit::getUnnormalizedContent).collect(Collectors.joining(" "));
	}

	/** Returns the index of the unit in its element. */
	public int getIndexInElement() {
		return indexInElement;
	}

	/** Returns the origin id (uniform path) of the first token. */
	public String getOriginId() {
		return tokens.get(0).getToken().getOriginId();
	}

	/** Returns the raw (1-based) line of the first token. */
	public int getRawStartLine() {
		return tokens.get(0).getToken().getLineNumber() + 1;
	}

	/** Returns the raw (1-based) line of the last token. */
	public int getRawEndLine() {
		String text = CollectionUtils.getLast(tokens).getUnnormalizedContent();
		return CollectionUtils.getLast(tokens).getToken().getLineNumber() + 1
				+ (int) text.chars().filter(c -> c == '\n').count();
	}

	/** Returns the raw start offset of the first token. */
	public int getRawStartOffset() {
		return tokens.get(0).getToken().getOffset();
	}

	/** Returns the raw (exclusive) end offset of the last token. */
	public int getRawEndOffset() {
		return CollectionUtils.getLast(tokens).getToken().getEndOffset() + 1;
	}

	@Override
	public String toString() {
		return content;
	}
}
