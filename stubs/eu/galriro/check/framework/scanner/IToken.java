// Stand-in for the check framework's token interface (the maker's language engine is not served).
package eu.galriro.check.framework.scanner;

/** A token of a source file. */
public interface IToken {

	/** Returns the type of the token. */
	ETokenType getType();

	/** Returns the text of the token. */
	String getText();

	/** Returns the offset of the first character of the token. */
	int getOffset();

	/** Returns the offset of the last character of the token (inclusive). */
	int getEndOffset();

	/** Returns the 0-based line of the token's first character. */
	int getLineNumber();

	/** Returns the language the token was scanned in. */
	ELanguage getLanguage();

	/** Returns the id of the origin (usually the uniform path) of the token. */
	String getOriginId();

	/** Creates a new token of the same language. */
	IToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId);
}
