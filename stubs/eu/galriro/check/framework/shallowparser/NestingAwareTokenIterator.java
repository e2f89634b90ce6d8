// Stand-in for the check framework's nesting-aware token iterator (the maker's language engine is not served).
package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over tokens and keeps track of the nesting level given by opening and closing token types. A token that
 * opens or closes a level counts as being on the outer level.
 */
public class NestingAwareTokenIterator implements Iterator<IToken> {

	private final List<IToken> tokens;

	private final List<ETokenType> openingTypes;

	private final List<ETokenType> closingTypes;

	private int currentIndex;

	private int level = 0;

	private int currentLevel = 0;

	/** Constructor; iteration starts at the given index. */
	public NestingAwareTokenIterator(List<IToken> tokens, int startIndex, List<ETokenType> openingTypes,
			List<ETokenType> closingTypes) {
		this.tokens = tokens;
		this.currentIndex = startIndex - 1;
		this.openingTypes = openingTypes;
		this.closingTypes = closingTypes;
	}

	@Override
	public boolean hasNext() {
		return currentIndex + 1 < tokens.size();
	}

	@Override
	public IToken next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		currentIndex++;
		IToken token = tokens.get(currentIndex);
		if (closingTypes.contains(token.getType())) {
			level = Math.max(0, level - 1);
		}
		currentLevel = level;
		if (openingTypes.contains(token.getType())) {
			level++;
		}
		return token;
	}

	/** Returns the index of the token last returned by {@link #next()}. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Whether the token last returned lies on the outermost level. */
	public boolean isTopLevel() {
		return currentLevel == 0;
	}
}
