// Stand-in for the check framework's included tokens (the maker's language engine is not served).
package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.List;

/** The tokens of a file resolved for an include directive. */
public class IncludedTokens {

	private static final IncludedTokens EMPTY = new IncludedTokens(null, Collections.emptyList(), false);

	private final String uniformPath;

	private final List<IToken> tokens;

	private final boolean visible;

	/** Constructor for a visible file. */
	public IncludedTokens(String uniformPath, List<IToken> tokens) {
		this(uniformPath, tokens, true);
	}

	/** Constructor; visible tells whether the file's own code is shown (not a hidden element). */
	public IncludedTokens(String uniformPath, List<IToken> tokens, boolean visible) {
		this.uniformPath = uniformPath;
		this.tokens = tokens;
		this.visible = visible;
	}

	/** Returns the marker for an include that could not be resolved. */
	public static IncludedTokens empty() {
		return EMPTY;
	}

	/** Whether the include could not be resolved. */
	public boolean isEmpty() {
		return uniformPath == null;
	}

	/** Returns the uniform path of the included file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the tokens of the included file. */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Whether the included file's code is visible. */
	public boolean isVisible() {
		return visible;
	}
}
