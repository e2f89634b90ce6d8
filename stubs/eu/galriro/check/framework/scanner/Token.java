// Stand-in for the check framework's token implementation (the maker's language engine is not served).
package eu.galriro.check.framework.scanner;

import java.io.Serializable;
import java.util.Objects;

/** Immutable token produced by {@link ScannerUtils}. */
public class Token implements IToken, Serializable {

	private static final long serialVersionUID = 1L;

	private final ETokenType type;

	private final String text;

	private final int offset;

	private final int lineNumber;

	private final ELanguage language;

	private final String originId;

	/** Constructor. */
	public Token(ETokenType type, String text, int offset, int lineNumber, ELanguage language, String originId) {
		this.type = type;
		this.text = text;
		this.offset = offset;
		this.lineNumber = lineNumber;
		this.language = language;
		this.originId = originId;
	}

	@Override
	public ETokenType getType() {
		return type;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public int getEndOffset() {
		return offset + text.length() - 1;
	}

	@Override
	public int getLineNumber() {
		return lineNumber;
	}

	@Override
	public ELanguage getLanguage() {
		return language;
	}

	@Override
	public String getOriginId() {
		return originId;
	}

	@Override
	public IToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		return new Token(type, text, offset, lineNumber, language, originId);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Token token)) {
			return false;
		}
		return type == token.type && offset == token.offset && lineNumber == token.lineNumber
				&& language == token.language && text.equals(token.text) && Objects.equals(originId, token.originId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, text, offset, lineNumber, originId);
	}

	@Override
	public String toString() {
		return type + " '" + text + "' line " + lineNumber + " offset " + offset;
	}
}
