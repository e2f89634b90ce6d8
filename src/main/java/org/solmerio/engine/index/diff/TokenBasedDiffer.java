package org.solmerio.engine.index.diff;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.index.diff.DiffRegions.Item;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.diff.DiffDescription;

/** Diffs two elements token by token, so that layout changes do not count. */
public class TokenBasedDiffer {

	/** Whether token texts are compared case sensitively. */
	private final boolean caseSensitive;

	/** Constructor. */
	public TokenBasedDiffer(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	/** Diffs the tokens of the elements. */
	public DiffDescription performDiff(TokenElementInfo left, TokenElementInfo right) {
		return DiffRegions.diff("Token-based", toItems(left), toItems(right));
	}

	/** Returns the tokens as diff items (white space and synthetic tokens left out). */
	private List<Item> toItems(TokenElementInfo element) {
		List<Item> items = new ArrayList<>();
		for (IToken token : element.getTokens()) {
			ETokenClass tokenClass = token.getType().getTokenClass();
			if (tokenClass == ETokenClass.WHITESPACE || tokenClass == ETokenClass.SYNTHETIC) {
				continue;
			}
			String content = token.getText();
			if (!caseSensitive) {
				content = content.toLowerCase(Locale.ROOT);
			}
			int endLine = token.getLineNumber() + 1 + (int) token.getText().chars().filter(c -> c == '\n').count();
			items.add(new Item(content, token.getOffset(), token.getEndOffset(), token.getLineNumber() + 1, endLine));
		}
		return items;
	}
}
