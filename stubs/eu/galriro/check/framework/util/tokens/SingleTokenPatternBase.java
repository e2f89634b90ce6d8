// Stand-in for the check framework's single-token pattern (the maker's language engine is not served).
package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.IToken;

/** A pattern element that matches exactly one token for which {@link #matchesToken(IToken)} holds. */
public abstract class SingleTokenPatternBase {

	/** Whether the token matches. */
	public abstract boolean matchesToken(IToken token);
}
