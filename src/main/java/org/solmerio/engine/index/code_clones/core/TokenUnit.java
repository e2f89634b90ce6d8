package org.solmerio.engine.index.code_clones.core;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/** A single token of a statement together with its normalized content. */
public class TokenUnit {

	/** The underlying token. */
	private final IToken token;

	/** The normalized content of the token. */
	private final String content;

	/** Constructor. */
	public TokenUnit(IToken token, String content) {
		this.token = token;
		this.content = content;
	}

	/** Returns the underlying token. */
	public IToken getToken() {
		return token;
	}

	/** Returns the type of the underlying token. */
	public ETokenType getType() {
		return token.getType();
	}

	/** Returns the normalized content. */
	public String getContent() {
		return content;
	}

	/** Returns the original text of the token. */
	public String getUnnormalizedContent() {
		return token.getText();
	}

	@Override
	public String toString() {
		return content;
	}
}
